/*
 * Emulates an NFC tag through host card emulation so a nearby reader can read one URL as an NDEF
 * message. start keeps the listener in a static field, launches the service with the URL as an
 * intent extra and can schedule stop on a main-thread Handler; onStartCommand copies that extra
 * into static currentUrl. processCommandApdu routes each reader command either to the select
 * handlers, which set the per-instance ReaderState, or to the file readers, which return slices of
 * the capability container or of an NDEF file rebuilt from currentUrl. onDestroy clears the static
 * URL and listener.
 */
package io.weldaria.sdk_internal.utils.shareUrl;

import android.content.Context;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import io.weldaria.sdk.utils.listeners.ShareUrlServiceListener;

import java.nio.charset.Charset;
import java.util.Arrays;

import kotlin.collections.ArraysKt;

import io.weldaria.sdk_internal.utils.HexUtils;

public final class ShareUrlService extends HostApduService {
    /**
     * Static so the APDU callbacks, the helper and start/stop share it; while null, every command
     * gets the failure response.
     */
    private static String currentUrl = null;
    private static ShareUrlServiceListener listener = null;

    public final static String getCurrentUrl() {
        return currentUrl;
    }

    public final static void setListener(ShareUrlServiceListener shareUrlServiceListener) {
        listener = shareUrlServiceListener;
    }

    public static final ApduHelper apduHelper = new ApduHelper();

    /**
     * Runs on the main thread; removeCallbacksAndMessages(null) drops every pending task of this
     * handler, which is how start and stop cancel an older ttl timer.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Shares url until stop, or for ttl seconds when ttl is given. A newer start or stop drops the
     * pending timer of an older start.
     */
    public static void start(Context context, String url, Long ttl, ShareUrlServiceListener listener) {
        handler.removeCallbacksAndMessages(null);
        apduHelper.registerListener(listener);
        context.startService(new Intent(context, ShareUrlService.class).putExtra("url", url));
        if (ttl != null) {
            // ttl is in seconds and postDelayed takes milliseconds, e.g. ttl 30 posts stop after
            // 30000 ms.
            handler.postDelayed(() -> stop(context), ttl * 1000);
        }
    }

    /**
     * Cancels any pending timer first, then stops the service, whose onDestroy clears the URL and
     * listener.
     */
    public static void stop(Context context) {
        handler.removeCallbacksAndMessages(null);
        context.stopService(new Intent(context, ShareUrlService.class));
    }

    private final static byte[] successResponse = HexUtils.hexToBytes("9000");

    private final static byte[] fileNotFoundResponse = HexUtils.hexToBytes("6a82");

    private final static byte[] functionNotSupportedResponse = HexUtils.hexToBytes("6a81");

    private final static byte[] endOfFileResponse = HexUtils.hexToBytes("6282");

    /**
     * Built through apduHelper, which must be declared above because static fields initialise in
     * source order; selectByName compares whole commands against it.
     */
    private final static byte[] ndefAid = ApduHelper.selectApduForAid(apduHelper, "D2760000850101");

    private final static byte[] capabilityContainer = HexUtils.hexToBytes("000F20005400FF0406E104008000FF");


    /**
     * Per service instance and starts at NONE, so reads fail until a select by id picks a file; it
     * keeps that value until the next such select.
     */
    private ReaderState state = ReaderState.NONE;

    @Override
    public void onCreate() {
        super.onCreate();
        if (listener != null) {
            listener.onCreated();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves currentUrl null, so commands fail until start runs again.
        currentUrl = intent != null ? intent.getStringExtra("url") : null;
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Notified before the static fields are cleared, so getCurrentUrl still returns the URL
        // here.
        if (listener != null) {
            listener.onDestroyed();
        }
        listener = null;
        currentUrl = null;
        super.onDestroy();
    }

    @Override
    public byte[] processCommandApdu(byte[] command, Bundle extras) {
        if (currentUrl == null) {
            if (listener != null) {
                listener.onProcessed(false);
            }
            return functionNotSupportedResponse;
        }
        try {
            if (command != null) {
                // A command shorter than five bytes throws here and is caught below.
                byte p1 = command[2];
                byte p2 = command[3];
                byte lc = command[4];
                byte le = command[4];
                // P1 and P2 form one big-endian unsigned offset, e.g. P1 0x00 and P2 0x0F give 15;
                // the masks keep bytes above 0x7F from turning negative.
                int operationOffset = ((p1 & 0xFF) << 8) + (p2 & 0xFF);
                int operationLength = le & 0xFF;
                // Byte 1 picks the branch: 0xA4 goes to a select handler chosen by P1, 0xB0 to a
                // read of the last selected file; anything else falls to the failure response.
                if (command[1] == (byte) 0xA4) {
                    if (p1 == (byte) 0x00) {
                        return this.selectById(command, p2, lc);
                    } else if (p1 == (byte) 0x04) {
                        return this.selectByName(command);
                    }
                } else if (command[1] == (byte) 0xB0) {
                    switch (this.state) {
                        case READING_NDEF_FILE:
                            return this.readNdefFile(operationOffset, operationLength);
                        case READING_CC_FILE:
                            return this.readCcFile(operationOffset, operationLength);
                        // In NONE, control leaves the try and reaches the failure response below.
                        case NONE:
                    }
                }
            }

        } catch (Throwable it) {
            // Any exception, such as a short command or a read range past a file's end, is only
            // logged, then answered with the failure response.
            Log.d("ShareUrlService", it.toString());
        }
        if (listener != null) {
            listener.onProcessed(false);
        }
        return functionNotSupportedResponse;

    }

    @Override
    public void onDeactivated(int reason) {
        Log.d("ShareUrlService", "Deactivated: " + reason);
    }


    /**
     * Accepts only an exact match of the whole command, trailing byte included, and leaves the
     * state unchanged.
     */
    private byte[] selectByName(byte[] command) {
        Log.d("ShareUrlService", "C_APDU_P1_SELECT_BY_NAME");
        if (Arrays.equals(ShareUrlService.ndefAid, command)) {
            return ShareUrlService.successResponse;
        } else {
            return functionNotSupportedResponse;
        }
    }

    /**
     * P2 other than 0x0C returns success without changing state. With 0x0C the command needs lc 2
     * and id bytes 0xE1 then 0x03 or 0x04; 0x03 sets READING_CC_FILE, 0x04 READING_NDEF_FILE, and
     * anything else returns fileNotFoundResponse, keeping the old state.
     */
    private byte[] selectById(byte[] command, byte p2, byte lc) {
        Log.d("ShareUrlService", "C_APDU_P1_SELECT_BY_ID");
        if (p2 != (byte) 0x0C) {
            return successResponse;
        }
        if (lc != (byte) 0x02 || command[5] != (byte) 0xE1 || (command[6] != (byte) 0x03 && command[6] != (byte) 0x04)) {
            Log.d("ShareUrlService", "C_APDU_P1_SELECT_BY_ID FAIL");
            return fileNotFoundResponse;
        }
        byte fileIdentifier = command[6];

        if (fileIdentifier == (byte) 0x03) {
            this.state = ReaderState.READING_CC_FILE;
            Log.d("ShareUrlService", "READING_CC_FILE STATE");
        } else if (fileIdentifier == (byte) 0x04) {
            this.state = ReaderState.READING_NDEF_FILE;
            Log.d("ShareUrlService", "READING_NDEF_FILE STATE");
        }
        return successResponse;

    }

    /**
     * Offsets above 128 get endOfFileResponse; otherwise le bytes from offset follow with
     * successResponse. A range past the container's end makes copyOfRange throw, caught in
     * processCommandApdu.
     */
    private byte[] readCcFile(int offset, int le) {
        if (offset > 128) {
            Log.d("ShareUrlService", "READING_CC_FILE FAIL LENGTH");
            return endOfFileResponse;
        } else {
            Log.d("ShareUrlService", "READING_CC_FILE SUCCESS");
            return ApduHelper.concat(apduHelper, ArraysKt.copyOfRange(capabilityContainer, offset, offset + le), ShareUrlService.successResponse);
        }

    }

    /**
     * Rebuilds the file from currentUrl on each read; offset 2 with le 20 returns file bytes 2 to
     * 21 plus successResponse.
     */
    private byte[] readNdefFile(int offset, int le) {
        if (offset > 128) {
            Log.d("ShareUrlService", "READING_NDEF_FILE FAIL LENGTH");
            return endOfFileResponse;
        } else {
            byte[] buildNdefFile = ApduHelper.buildNdefFile(apduHelper);
            Log.d("ShareUrlService", "READING_NDEF_FILE SUCCESS " + buildNdefFile.length + " " + offset + " : " + le);
            // A read at offset 0 doesn't report, but every read at a later offset does, so one tag
            // read can fire onProcessed(true) several times.
            if (offset > 0) {
                if (listener != null) {
                    listener.onProcessed(true);
                }
            }
            return ApduHelper.concat(apduHelper, ArraysKt.copyOfRange(buildNdefFile, offset, offset + le), ShareUrlService.successResponse);
        }
    }

    public enum ReaderState {
        READING_CC_FILE,
        READING_NDEF_FILE,
        NONE
    }

    public final static class ApduHelper {

        private ApduHelper() {
        }

        private byte[] buildSelectCommand(String aid) {
            // The AID is hex, so its byte count is half its length, written as two hex digits; a
            // 14-character AID gives 07.
            String lengthHex = String.format("%02X", aid.length() / 2);
            return HexUtils.hexToBytes("00A40400" + lengthHex + aid + "00");
        }


        private byte[] concatPair(byte[] first, byte[] second) {
            return ArraysKt.plus(first, second);
        }

        public final void registerListener(ShareUrlServiceListener shareUrlServiceListener) {
            ShareUrlService.setListener(shareUrlServiceListener);
        }

        /**
         * Encodes the URL as US-ASCII and uses it as the type of one absolute-URI record with
         * empty id and payload.
         */
        private byte[] buildNdefMessage() {
            byte[] id = new byte[0];
            byte[] payload = new byte[0];
            String url = ShareUrlService.getCurrentUrl();
            byte[] urlBytes = url != null ? url.getBytes(Charset.forName("US-ASCII")) : null;
            NdefRecord ndefRecord = new NdefRecord(NdefRecord.TNF_ABSOLUTE_URI, urlBytes, id, payload);
            NdefMessage ndefMessage = new NdefMessage(ndefRecord);
            byte[] ndefMessageAsByteArray = ndefMessage.toByteArray();
            // Two-byte big-endian length prefix, e.g. a 300-byte message gives 0x01 0x2C.
            byte[] ndefLength = new byte[]{(byte) (ndefMessageAsByteArray.length >> 8), (byte) ndefMessageAsByteArray.length};
            return concatPair(ndefLength, ndefMessageAsByteArray);
        }

        public static final byte[] selectApduForAid(ApduHelper helper,
                                                    String aid) {
            return helper.buildSelectCommand(aid);
        }


        public static final byte[] concat(ApduHelper helper,
                                          byte[] first, byte[] second) {
            return helper.concatPair(first, second);
        }

        public static final byte[] buildNdefFile(ApduHelper helper) {
            return helper.buildNdefMessage();
        }
    }



}
