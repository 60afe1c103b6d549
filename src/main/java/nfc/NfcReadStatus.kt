package nfc

/** Outcome of [NfcReader.readCard]. */
enum class NfcReadStatus {
    SUCCESS,
    ERROR
}
