/*
 * Carries satellite call audio between CsTransfer and the inherited stream buffers. A singleton
 * registers a listener whose incoming byte arrays are written to ringbuffer in normal and starnet
 * modes, or to bl_queue in other modes. A worker thread takes arrays from queue and sends them out
 * with TransferData. start picks an INTNStream, turns the audio parameter on, starts uplink,
 * downlink and the server, then launches the worker; stop undoes these steps. The mode, mNTNStream
 * and mDumpSocletData fields are shared by the caller, the listener callback and the worker.
 */
package com.miui.audiomonitor.csaudio;

import android.content.Context;
import android.icu.text.SimpleDateFormat;
import android.media.AudioManager;
import android.os.RemoteException;
import android.os.Trace;
import android.provider.Settings;
import android.util.Log;

import com.xiaomi.cstransfer.lib.CsTransfer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

import miuix.os.Environment;

public class CSAudioManager extends NTNStream{
    private static final String TAG = "CSAudioManager";
    /**
     * Chooses which inherited buffer the listener fills. start sets it before the server starts,
     * and the listener callback reads it.
     */
    private int mode = INTNStream.Mode.NORMAL;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile CSAudioManager INSTANCE = null;
    private Thread transferThread;
    private final Context mContext;
    private final AudioManager mAudiomanager;
    /**
     * Static and assigned only in the constructor; start, stop and setSatelliteCodecType all call
     * through it.
     */
    private static CsTransfer mcsTransfer;
    private INTNStream mNTNStream;
    private CSTransferServiceListner mCSTransferServiceListner;
    /**
     * Non-null only while dumping. The listener and the worker both check for null before writing,
     * and stop clears it.
     */
    DumpSocletData mDumpSocletData = null;
    /**
     * If registration throws, the RemoteException escapes unchecked, INSTANCE stays null, and the
     * next getInstance call tries again.
     */
    private CSAudioManager(Context context) {
        this.mContext = context;
        mCSTransferServiceListner = new CSTransferServiceListner();
        mAudiomanager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
        try {
            mcsTransfer = CsTransfer.registerDataListener(mCSTransferServiceListner);

            Log.d(TAG, "CSAudioManager register success!");
        } catch (RemoteException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Only the context from the first successful call is kept; contexts passed later are ignored.
     */
    public static CSAudioManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (CSAudioManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new CSAudioManager(context);
                }
            }
        }
        return INSTANCE;
    }
    private class CSTransferServiceListner implements CsTransfer.DataListener{
        public void onDataTransfer(byte[] data) {
            try {
                // Data is dropped when no stream is set (before start or after stop) and when the
                // array is null or empty.
                if (mNTNStream != null && data != null && data.length > 0) {
                    Trace.beginSection("TESTCSAUDIO");
                    Log.v(TAG,"Received data bytes length: " + data.length);
                    // Normal and starnet modes feed the ring buffer, other modes the blocking queue
                    if (mode == INTNStream.Mode.NORMAL || mode == INTNStream.Mode.STARNET)
                        ringbuffer.write(data,data.length);
                    else
                        bl_queue.put(data);
                    // Flag 0 selects the downlink dump file.
                    if (mDumpSocletData != null && mDumpSocletData.outputStream_dump_downlink != null) {
                        mDumpSocletData.DumpWrite(data, data.length, 0);
                    }
                    Trace.endSection();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
    /**
     * While the worker is still alive, a second start only logs and changes nothing. Bluetooth
     * gets the bluetooth stream, and every other mode gets the normal one. Example: start(STARNET)
     * gets the normal stream, but this.mode becomes STARNET, so incoming data still goes to
     * ringbuffer.
     */
    public void start(int mode) {
        try {
            if (transferThread != null && transferThread.isAlive())
                Log.e(TAG, "service is running!");
            else {
                if (mode == INTNStream.Mode.NORMAL)
                {
                    mNTNStream = INTNStream.getInstance(INTNStream.Mode.NORMAL);
                    this.mode = mode;
                }
                else if (mode == INTNStream.Mode.BLUETOOTH)
                {
                    mNTNStream = INTNStream.getInstance(INTNStream.Mode.BLUETOOTH);
                    this.mode = mode;
                }
                else
                {
                    mNTNStream = INTNStream.getInstance(INTNStream.Mode.NORMAL);
                    this.mode = mode;
                }
                mAudiomanager.setParameters("audio_satellite_call_switch=on");
                // The stream receives the requested mode, not the mode of the instance it was
                // built from.
                mNTNStream.setSatelliteMode(mode);
                mNTNStream.startUplink();
                mNTNStream.startDownlink();
                int state = mcsTransfer.StartServer();
                Log.d(TAG, "start server state:" + state);
                // A missing setting counts as "on", so dumping runs unless the setting holds
                // another value. Even then, an offline_log module property of "audio" or "modem"
                // turns it on.
                String debug_switch =  Settings.Global.getString(mContext.getContentResolver(), "cloud_csaudio_dump_switch");
                if (debug_switch == null){
                    debug_switch = "on";
                }
                Log.d(TAG, "system settings:debug_switch is " + debug_switch);
                if (debug_switch.equals("on") || getProperty("debug.offline_log.module", "null").equals("audio") || getProperty("debug.offline_log.module", "null").equals("modem")) {
                    // If creating the dump files throws, the IOException leaves as a
                    // RuntimeException after the server has started, and no worker is launched.
                    mDumpSocletData = new DumpSocletData();
                    Log.d(TAG,"begin to dump!");
                }
                // A new worker is made on every start; the check above guarantees the previous one
                // is no longer alive.
                transferThread = new CSTransferThread();
                transferThread.start();
            }
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * The worker is interrupted first so its loop ends. The dump streams are closed and cleared,
     * and clearing mNTNStream makes the listener drop any data that arrives later. StopServer is
     * called even if start never ran.
     */
    public void stop() {
        try {
            if (transferThread != null) {
                transferThread.interrupt();
            }
            if (mDumpSocletData != null) {
                mDumpSocletData.stop();
                mDumpSocletData = null;
            }
            if(mNTNStream != null) {
                mNTNStream.stop();
                mNTNStream = null;
            }
            mAudiomanager.setParameters("audio_satellite_call_switch=off");
            int state = mcsTransfer.StopServer();
            Log.i(TAG, "stop server state:" + state);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
    /**
     * Reads a system property through reflection and falls back to defaultValue on any reflection
     * failure. get is static, so the Class object passed as receiver is ignored.
     */
    private String getProperty(String key, String defaultValue) {
        try {
            Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
            Method getMethod = systemPropertiesClass.getDeclaredMethod("get", String.class, String.class);
            getMethod.setAccessible(true);
            return (String) getMethod.invoke(systemPropertiesClass, key, defaultValue);
        } catch (InvocationTargetException | IllegalAccessException | NoSuchMethodException |
                 ClassNotFoundException e) {
            Log.e(TAG, "Failed to invoke SystemProperties.get()", e);
        }
        return defaultValue;
    }

    public void setSatelliteCodecType(int satelliteCodecType) {
        // A nonzero result counts as failure, and the result is only logged. mcsTransfer exists
        // only after getInstance has run.
        if (mcsTransfer.SetCodecType(satelliteCodecType) != 0) {
            Log.e(TAG,"setSatelliteCodec error");
        } else {
            Log.i(TAG,"setSatelliteCodec call " + satelliteCodecType);
        }
    }
    /**
     * Exits at once if start set no stream. Each pass takes one array from queue and sends it with
     * TransferData; a nonzero state is only logged. While dumping, the array is also written to
     * the uplink file with flag 1. Any exception is printed and ends the thread.
     */
    private class CSTransferThread extends Thread {
        public void run() {
            Log.i(TAG, "reply socket client started");
            try {
                if (mNTNStream == null)
                    return;
                while (!Thread.currentThread().isInterrupted()) {
                    byte[] rbuffer = null;
                    Trace.beginSection("TESTCSAUDIO");
                    rbuffer = queue.take();
                    if (rbuffer != null) {
                        Log.i(TAG,"reply socket buffer size = " + rbuffer.length);
                        int state = mcsTransfer.TransferData(rbuffer);
                        if (state != 0)
                            Log.d(TAG,"transfer date error!");
                        if (mDumpSocletData != null && mDumpSocletData.outputStream_dump_uplink != null)
                            mDumpSocletData.DumpWrite(rbuffer,rbuffer.length,1);
                    }
                    Trace.endSection();
                }
                Log.i(TAG, "exit TransferThread!");
            } catch (InterruptedException | IOException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Opens one timestamped downlink file and one uplink file under the external storage
     * MIUI/debug_log/common/<package name> directory, creating the directories as needed.
     */
    private class DumpSocletData {
        private FileOutputStream outputStream_dump_downlink = null;
        private FileOutputStream outputStream_dump_uplink = null;
        public DumpSocletData() throws IOException {
            File ExternalStorageDirectory = Environment.getExternalStorageDirectory();
            String Storagepath = ExternalStorageDirectory.getAbsolutePath();
            String save_path = Storagepath + "/MIUI/debug_log/common";
            File target_path = new File(save_path);
            if (!target_path.exists()) {
                Log.e(TAG,save_path + " does not exist , create it");
                target_path.mkdirs();
            }
            save_path += "/" + mContext.getPackageName();
            target_path = new File(save_path);
            if (!target_path.exists()) {
                target_path.mkdirs();
            }
            // Keep the dump directory small: drop the two oldest files once it holds ten
            if (target_path.list().length >= 10) {
                File[] files = target_path.listFiles();
                // Sorting by ascending lastModified puts the oldest files at indexes 0 and 1.
                // Example: a directory with 10 files drops to 8, then this constructor adds 2
                // more, giving 10 again.
                Arrays.sort(files, Comparator.comparingLong(File::lastModified));
                for (int i = 0; i < 2 && i < files.length ; i++) {
                    Log.d(TAG,"delete dump file " + files[i].getName());
                    files[i].delete();
                }
            }
            // Names resolve to seconds. Two starts within the same second reuse the same names,
            // and opening a FileOutputStream without append truncates the earlier file.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss_");
            Date date = new Date(System.currentTimeMillis());
            String time = simpleDateFormat.format(date);
            String dump_downlink_file_name = time + "DL" + ".pcm";
            String dump_uplink_file_name = time + "UL" + ".pcm";
            Log.d(TAG,"downlink dump file -> " + save_path + "/" + dump_downlink_file_name);
            Log.d(TAG,"uplink dump file -> " + save_path + "/" + dump_uplink_file_name);
            File dump_downlink_file = new File(save_path + "/" +dump_downlink_file_name);
            File dump_uplink_file = new File(save_path + "/" +dump_uplink_file_name);

            if(!dump_downlink_file.exists()){
                dump_downlink_file.createNewFile();
            }
            if(!dump_uplink_file.exists()){
                dump_uplink_file.createNewFile();
            }
            outputStream_dump_downlink = new FileOutputStream(dump_downlink_file);
            outputStream_dump_uplink = new FileOutputStream(dump_uplink_file);
        }
        /**
         * Flag 0 writes to downlink and any other flag to uplink. A len of zero or less writes
         * nothing and returns 0. Each write is flushed, so the file stays current if the process
         * dies.
         */
        public int DumpWrite(byte[] by,int len,int flag) throws IOException {
            if (len <= 0)
                return 0;
            if (flag == 0) {
                outputStream_dump_downlink.write(by, 0,len);
                outputStream_dump_downlink.flush();
            }
            else {
                outputStream_dump_uplink.write(by, 0,len);
                outputStream_dump_uplink.flush();
            }
            return len;
        }
        /**
         * Closes whichever streams were opened; the caller then drops this object instead of
         * reusing it.
         */
        public void stop() throws IOException {
            if (outputStream_dump_downlink != null)
                outputStream_dump_downlink.close();
            if (outputStream_dump_uplink != null)
                outputStream_dump_uplink.close();
        }
    }
}
