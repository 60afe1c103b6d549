/*
 * readCard pulls the tag from the intent and tries IsoDep before MIFARE Ultralight, so a tag
 * offering both is read as Calypso. The raw records or pages are wrapped in the matching card
 * type. Every outcome is returned as a Result with a localized message rather than thrown. Failed
 * reads loop until a read succeeds or the attempts run out. Each read connects and closes the tag
 * itself, so every retry starts from a fresh connection.
 */
package nfc

import android.content.Context
import android.content.Intent
import android.nfc.NfcAdapter
import android.nfc.Tag
import android.nfc.tech.IsoDep
import android.nfc.tech.MifareUltralight
import android.util.Log

import app.card.CardReader
import app.card.TicketRecord
import app.card.TravelCard
import calypso.ticket.CalypsoCard
import com.fenvozo.orariGTT.R

import java.io.IOException

/**
 * Reads the travel card of an NFC intent: a Calypso smart card (IsoDep) gives a [CardReader], a
 * MIFARE Ultralight chip-on-paper ticket gives a [TravelCard]. A lost or failing card is tried
 * again up to [maxAttempts] times.
 */
class NfcReader(private val context: Context, private val maxAttempts: Int = 3) {

    /**
     * On SUCCESS the card is a CardReader or a TravelCard and the message is null; on ERROR the
     * card is null.
     */
    class Result(val status: NfcReadStatus, val card: Any?, val errorMessage: String?)

    /**
     * Thrown when the card refuses the application selection; unlike other failures it is not
     * retried.
     */
    private class UnsupportedCardException : Exception()

    fun readCard(intent: Intent): Result {
        @Suppress("DEPRECATION")
        val tag: Tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG)
            ?: return error(R.string.nfcNoCardError)
        var attempt = 0
        while (true) {
            try {
                IsoDep.get(tag)?.let { return Result(NfcReadStatus.SUCCESS, CardReader(readCalypso(it)), null) }
                MifareUltralight.get(tag)?.let { return Result(NfcReadStatus.SUCCESS, TravelCard(readUltralight(it)), null) }
                return error(R.string.nfcUnsupportedCardError)
            } catch (e: UnsupportedCardException) {
                return error(R.string.nfcUnsupportedCardError)
            } catch (e: Exception) {
                Log.w(NfcReader::class.simpleName, "card read failed", e)
                // With maxAttempts 3, the first two failures loop again and the third returns
                // nfcReadError. A value of 0 or 1 ends at the first failure.
                if (++attempt >= maxAttempts) return error(R.string.nfcReadError)
            }
        }
    }

    private fun error(message: Int) = Result(NfcReadStatus.ERROR, null, context.getString(message))

    /** Selects the Calypso application and reads the records of [CalypsoCard.FILES] in order. */
    private fun readCalypso(isoDep: IsoDep): Array<ByteArray> {
        isoDep.connect()
        try {
            val aid = CalypsoCard.AID
            // The command is an ISO 7816-4 SELECT by name: the header, the length of the AID, the
            // AID itself, and a trailing zero Le.
            val select = byteArrayOf(0x00, 0xA4.toByte(), 0x04, 0x00, aid.size.toByte()) + aid + 0x00
            if (statusWord(isoDep.transceive(select)) != SW_OK) throw UnsupportedCardException()
            return Array(CalypsoCard.FILES.size) { i ->
                val sfi = CalypsoCard.FILES[i][0]
                val record = CalypsoCard.FILES[i][1]
                // An ISO 7816-4 READ RECORD: P2 carries the SFI in its top five bits plus 0x04 for
                // "record number in P1", so SFI 7 gives 0x3C.
                val readRecord = byteArrayOf(
                    0x00, 0xB2.toByte(), record.toByte(), ((sfi shl 3) or 0x04).toByte(), CalypsoCard.RECORD_SIZE.toByte()
                )
                val answer = isoDep.transceive(readRecord)
                when (statusWord(answer)) {
                    // The two status bytes are dropped, and copyOf then pads with zeros or
                    // truncates, so every record is exactly RECORD_SIZE bytes.
                    SW_OK -> answer.copyOf(answer.size - 2).copyOf(CalypsoCard.RECORD_SIZE)
                    // an absent file or record reads as an empty one
                    SW_FILE_NOT_FOUND, SW_RECORD_NOT_FOUND -> ByteArray(CalypsoCard.RECORD_SIZE)
                    else -> throw IOException("READ RECORD $sfi/$record: " + Integer.toHexString(statusWord(answer)))
                }
            }
        } finally {
            // Closing in finally lets the next attempt connect again after a failure.
            isoDep.close()
        }
    }

    /** Reads every page of the ticket, four pages (16 bytes) at a time. */
    private fun readUltralight(ultralight: MifareUltralight): Array<ByteArray> {
        ultralight.connect()
        try {
            // Each readPages returns 16 bytes, four pages. Were PAGE_COUNT 16, reads start at
            // pages 0, 4, 8 and 12, and integer division drops any leftover pages.
            return Array(TicketRecord.PAGE_COUNT / 4) { ultralight.readPages(it * 4) }
        } finally {
            ultralight.close()
        }
    }

    /**
     * The last two bytes form the status word, big-endian. A shorter answer gives -1, which
     * matches no code: a SELECT then reports an unsupported card, and a READ RECORD throws an
     * IOException that is retried.
     */
    private fun statusWord(answer: ByteArray): Int =
        if (answer.size < 2) -1
        else ((answer[answer.size - 2].toInt() and 0xFF) shl 8) or (answer[answer.size - 1].toInt() and 0xFF)

    private companion object {
        const val SW_OK = 0x9000
        const val SW_FILE_NOT_FOUND = 0x6A82
        const val SW_RECORD_NOT_FOUND = 0x6A83
    }
}
