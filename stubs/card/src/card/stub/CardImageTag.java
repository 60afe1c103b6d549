/*
 * Stand-in for a travel card held to the phone (a device; no NFC controller runs here). It answers,
 * from a card image in stubs/card/images, the commands that android.nfc.tech.IsoDep and
 * MifareUltralight pass to the system's tag service (the hidden android.nfc.INfcTag binder):
 * SELECT of the Calypso application and READ RECORD for a smart card, READ of four pages for a
 * MIFARE Ultralight ticket. tag() gives the android.nfc.Tag, intent() the intent a tap delivers.
 * Robolectric answers IsoDep and the tag connection with canned data of its own; the two empty
 * shadows below (named in src/test/resources/robolectric.properties) let the framework's own
 * IsoDep and MifareUltralight code pass each command to the tag service, as on a device.
 */
package card.stub;

import android.content.Intent;
import android.nfc.INfcTag;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.TransceiveResult;
import android.nfc.tech.IsoDep;
import android.nfc.tech.MifareUltralight;
import android.nfc.tech.NfcA;
import android.nfc.tech.NfcB;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.IBinder;

import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public final class CardImageTag implements INfcTag {
    @Implements(className = "android.nfc.tech.BasicTagTechnology")
    public static class FrameworkTagTechnology {
    }

    @Implements(IsoDep.class)
    public static class FrameworkIsoDep {
    }

    private static final byte[] SW_OK = {(byte) 0x90, 0x00};
    private static final byte[] SW_FILE_NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] SW_RECORD_NOT_FOUND = {0x6A, (byte) 0x83};
    private static final byte[] SW_NOT_SUPPORTED = {0x6D, 0x00};
    private static final int PAGE_SIZE = 4;

    private final boolean calypso;
    private final byte[] uid;
    private byte[] aid = new byte[0];
    /** Calypso records by "SFI/number". */
    private final Map<String, byte[]> records = new HashMap<>();
    private final Set<Integer> files = new HashSet<>();
    /** Ultralight memory, page after page. */
    private final byte[] pages = new byte[16 * PAGE_SIZE];
    private final int[] techs;

    /** Reads a card image: "tech", "uid", "aid", "record SFI NUMBER HEX" or "page NUMBER HEX" lines. */
    public CardImageTag(Path image) throws IOException {
        String tech = null;
        byte[] id = null;
        for (String line : Files.readAllLines(image)) {
            String[] f = line.trim().split("\\s+");
            if (f[0].isEmpty() || f[0].startsWith("#")) {
                continue;
            }
            switch (f[0]) {
                case "tech":
                    tech = f[1];
                    break;
                case "uid":
                    id = hex(f[1]);
                    break;
                case "aid":
                    aid = hex(f[1]);
                    break;
                case "record":
                    int sfi = Integer.parseInt(f[1], 16);
                    records.put(sfi + "/" + Integer.parseInt(f[2]), hex(f[3]));
                    files.add(sfi);
                    break;
                case "page":
                    byte[] page = hex(f[2]);
                    System.arraycopy(page, 0, pages, Integer.parseInt(f[1]) * PAGE_SIZE, PAGE_SIZE);
                    break;
                default:
                    throw new IOException(image + ": unknown line " + line);
            }
        }
        if (id == null || !("calypso".equals(tech) || "ultralight".equals(tech))) {
            throw new IOException(image + ": needs a uid and tech calypso or ultralight");
        }
        uid = id;
        calypso = "calypso".equals(tech);
        techs = calypso ? new int[]{TagTechnology.NFC_B, TagTechnology.ISO_DEP}
                : new int[]{TagTechnology.NFC_A, TagTechnology.MIFARE_ULTRALIGHT};
    }

    private static byte[] hex(String text) {
        byte[] value = new BigInteger("01" + text, 16).toByteArray();
        return Arrays.copyOfRange(value, 1, value.length);
    }

    /** The tag as the system hands it to the app, with the extras of each technology. */
    public Tag tag() {
        Bundle first = new Bundle();
        Bundle second = new Bundle();
        if (calypso) {
            first.putByteArray(NfcB.EXTRA_APPDATA, new byte[4]);
            first.putByteArray(NfcB.EXTRA_PROTINFO, new byte[3]);
            second.putByteArray(IsoDep.EXTRA_HI_LAYER_RESP, new byte[0]);
        } else {
            first.putShort(NfcA.EXTRA_SAK, (short) 0);
            first.putByteArray(NfcA.EXTRA_ATQA, new byte[]{0x44, 0x00});
            second.putBoolean(MifareUltralight.EXTRA_IS_UL_C, false);
        }
        return new Tag(uid, techs, new Bundle[]{first, second}, 1, 0L, this);
    }

    /** The intent a tap on the phone delivers to the activity in the foreground. */
    public Intent intent() {
        Tag tag = tag();
        return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, tag)
                .putExtra(NfcAdapter.EXTRA_ID, tag.getId());
    }

    private byte[] answer(byte[] command) {
        if (!calypso) {
            if (command.length == 2 && command[0] == 0x30) {
                // READ: four pages from the given one, rolling over past the last page
                byte[] data = new byte[4 * PAGE_SIZE];
                for (int i = 0; i < data.length; i++) {
                    data[i] = pages[((command[1] & 0xFF) * PAGE_SIZE + i) % pages.length];
                }
                return data;
            }
            return null;
        }
        if (command.length >= 5 && command[1] == (byte) 0xA4) {
            byte[] name = Arrays.copyOfRange(command, 5, Math.min(command.length, 5 + (command[4] & 0xFF)));
            return Arrays.equals(name, aid) ? SW_OK : SW_FILE_NOT_FOUND;
        }
        if (command.length >= 4 && command[1] == (byte) 0xB2 && (command[3] & 0x07) == 0x04) {
            int sfi = (command[3] & 0xFF) >> 3;
            byte[] record = records.get(sfi + "/" + (command[2] & 0xFF));
            if (record == null) {
                return files.contains(sfi) ? SW_RECORD_NOT_FOUND : SW_FILE_NOT_FOUND;
            }
            byte[] data = Arrays.copyOf(record, record.length + 2);
            data[record.length] = SW_OK[0];
            data[record.length + 1] = SW_OK[1];
            return data;
        }
        return SW_NOT_SUPPORTED;
    }

    @Override
    public TransceiveResult transceive(int handle, byte[] data, boolean raw) {
        byte[] response = answer(data);
        return new TransceiveResult(response != null ? TransceiveResult.RESULT_SUCCESS : TransceiveResult.RESULT_FAILURE, response);
    }

    @Override
    public int connect(int handle, int technology) {
        return Arrays.stream(techs).anyMatch(t -> t == technology) ? 0 : -21;
    }

    @Override
    public int reconnect(int handle) {
        return 0;
    }

    @Override
    public int[] getTechList(int handle) {
        return techs;
    }

    @Override
    public boolean isNdef(int handle) {
        return false;
    }

    @Override
    public boolean isPresent(int handle) {
        return true;
    }

    @Override
    public NdefMessage ndefRead(int handle) {
        return null;
    }

    @Override
    public int ndefWrite(int handle, NdefMessage message) {
        return -21;
    }

    @Override
    public int ndefMakeReadOnly(int handle) {
        return -21;
    }

    @Override
    public boolean ndefIsWritable(int handle) {
        return false;
    }

    @Override
    public int formatNdef(int handle, byte[] key) {
        return -21;
    }

    @Override
    public Tag rediscover(int handle) {
        return tag();
    }

    @Override
    public int setTimeout(int technology, int timeout) {
        return 0;
    }

    @Override
    public int getTimeout(int technology) {
        return 0;
    }

    @Override
    public void resetTimeouts() {
    }

    @Override
    public boolean canMakeReadOnly(int ndefType) {
        return false;
    }

    @Override
    public int getMaxTransceiveLength(int technology) {
        return 253;
    }

    @Override
    public boolean getExtendedLengthApdusSupported() {
        return false;
    }

    @Override
    public boolean isTagUpToDate(long cookie) {
        return true;
    }

    @Override
    public IBinder asBinder() {
        return null;
    }
}
