/*
 * Sends made-up tool readings through the app as if real measurement tools had answered.
 * checkForSikTool reads one boolean resource per simulated tool. For each flag that is "true" it
 * starts a java.util.Timer, and that timer calls the matching ...Performed method at a fixed rate.
 * Each such method builds a tool-specific data object from resource strings, random numbers or
 * constants, wraps it in a GetPackageData.MockPackage, builds the tool object from that package
 * and broadcasts both under the action "SIKResponseFound" through LocalBroadcastManager. The two
 * combustion simulations keep counters on the instance that cycle packet numbers and switch
 * between live and saved readings from one call to the next. closeConnection cancels and clears
 * every timer and must run before checkForSikTool is called again.
 */
package com.dallevan.decom.fp;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.dallevan.decom.fp.FPD.CMD.GetPackageData;
import com.dallevan.decom.fp.FPD.InvalidBLEPackageException;
import com.dallevan.decom.fp.FPD.SIKToolData;
import com.dallevan.decom.fp.FPD.TOOLS.FLAMEWALKER;
import com.dallevan.decom.fp.FPD.TOOLS.FLAMEWALKERData;
import com.dallevan.decom.fp.FPD.TOOLS.MANOMETER;
import com.dallevan.decom.fp.FPD.TOOLS.MANOMETERData;
import com.dallevan.decom.fp.FPD.TOOLS.PIPECLAMP;
import com.dallevan.decom.fp.FPD.TOOLS.PIPECLAMPData;
import com.dallevan.decom.fp.FPD.TOOLS.PRESSURE;
import com.dallevan.decom.fp.FPD.TOOLS.PRESSUREData;
import com.dallevan.decom.fp.FPD.TOOLS.PSYCHROMETER;
import com.dallevan.decom.fp.FPD.TOOLS.PSYCHROMETERData;
import com.dallevan.decom.fp.FPD.TOOLS.SCALE;
import com.dallevan.decom.fp.FPD.TOOLS.SCALEData;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMAN;
import com.dallevan.decom.fp.FPD.TOOLS.SIKSMANData;
import com.dallevan.decom.fp.FPD.TOOLS.VACUUM;
import com.dallevan.decom.fp.FPD.TOOLS.VACUUMData;
import com.dallevan.decom.fp.MeasurementModule.MeasurementModule;

import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MockDongleSikTools {
    /**
     * Tag under which the message of each caught InvalidBLEPackageException is written to the
     * debug log.
     */
    String LOG_MOCK_DONGLE_SIKTOOL = "MockDongleSikTool";
    /**
     * Source of every resource string and the context passed to each LocalBroadcastManager lookup.
     * A null context makes checkForSikTool fail on its first getString call, before any timer
     * starts.
     */
    Context context;
    /**
     * One timer per simulated tool. checkForSikTool fills a field only when that tool's enabled
     * flag is true, and closeConnection resets it to null, so a null field means that tool is not
     * running. Each Timer owns its own background thread.
     */
    Timer timerMPC;
    Timer timerMPC2;
    Timer timerMPG;
    Timer timerMPG2;
    Timer timerMPG3;
    Timer timerMPG4;
    Timer timerMP;
    Timer timerMP2;
    Timer timerMP3;
    Timer timerMP4;
    Timer timerSMAN5;
    Timer timerSMAN52;
    Timer timerSMAN6;
    Timer timerSMAN62;
    Timer timerMSCALE;
    Timer timerMSCALE2;
    Timer timerMSCALE3;
    Timer timerManometer;
    Timer timerManometer2;
    Timer timerManometer3;
    Timer timerManometer4;
    Timer timerFlamewalker;
    Timer timerFlamewalker2;
    Timer timerVacuum;
    Timer timerVacuum2;
    /**
     * Packet number put into each reading of the first combustion simulation.
     * timerFLAMEWALKERPerformed reads it and then steps it, so successive readings carry 1, 2, 3,
     * 1, 2, 3 and so on.
     */
    int flamewalkerPacket = 1;
    /**
     * Counts the calls of timerFLAMEWALKERPerformed within a five-call cycle. At 5 it is reset to
     * 0 before the next increment, so values 1 to 4 select the live mark and 5 selects the saved
     * mark.
     */
    int combustionDatMarkCount = 0;
    /**
     * Packet counter for the second combustion simulation. It cycles 1 to 3 the same way as
     * flamewalkerPacket but is advanced only by timerFLAMEWALKER2Performed.
     */
    int flamewalker2Packet = 1;
    /**
     * Five-call cycle counter for timerFLAMEWALKER2Performed. It is kept apart from
     * combustionDatMarkCount so the two simulations switch between live and saved marks on their
     * own schedules.
     */
    int combustionDatMarkCount2 = 0;

    /* This Boolean determines if the mocked sikman will have random or pre-determined values */
    private static final boolean sman5Random = false;

    /**
     * Uses the caller's context for all resource reads and broadcasts.
     */
    public MockDongleSikTools(Context context){
        this.context = context;
    }

    /**
     * Takes the context from MeasurementModule.getAppContext() instead, for callers that hold no
     * context. Whatever that call returns at construction time is kept for the life of the
     * instance.
     */
    public MockDongleSikTools(){
        context = MeasurementModule.getAppContext();
    }

    /**
     * Starts the enabled simulations. Each flag is read once from a string resource, and each true
     * flag gets a fresh Timer whose task calls the matching method at once and then at a fixed
     * period. Call closeConnection before calling this again: a second call overwrites the timer
     * fields, after which the earlier timers can no longer be cancelled through this object. Flags
     * are not re-read later, so a changed resource takes effect only on the next call.
     */
    public void checkForSikTool(){

        // Base period in milliseconds. Each timer below adds or subtracts an offset, giving
        // periods from 1000 ms (3000 - 2000) up to 4000 ms (3000 + 1000).
        Integer timerDelayScanning = 3000;

        // Boolean.valueOf(String) yields true only for the text "true" in any letter case. Any
        // other resource text, including an empty one, leaves that simulation off.
        Boolean mockMpc = Boolean.valueOf(context.getString(R.string.enabled_mpc));
        Boolean mockMpc2 = Boolean.valueOf(context.getString(R.string.enabled_mpc2));
        Boolean mockMpg = Boolean.valueOf(context.getString(R.string.enabled_mpg));
        Boolean mockMpg2 = Boolean.valueOf(context.getString(R.string.enabled_mpg2));
        // mockMpg3 and mockMpg4 read the same enabled_mpg2 resource as mockMpg2, so those three
        // timers start together or not at all. mockMScale3 likewise shares enabled_mscale2 with
        // mockMScale2.
        Boolean mockMpg3 = Boolean.valueOf(context.getString(R.string.enabled_mpg2));
        Boolean mockMpg4 = Boolean.valueOf(context.getString(R.string.enabled_mpg2));
        Boolean mockMp = Boolean.valueOf(context.getString(R.string.enabled_mp));
        Boolean mockMp2 = Boolean.valueOf(context.getString(R.string.enabled_mp2));
        Boolean mockMp3 = Boolean.valueOf(context.getString(R.string.enabled_mp3));
        Boolean mockMp4 = Boolean.valueOf(context.getString(R.string.enabled_mp4));
        Boolean mockSman5 = Boolean.valueOf(context.getString(R.string.enabled_sman5));
        Boolean mockSman52 = Boolean.valueOf(context.getString(R.string.enabled_sman5_2));
        Boolean mockSman6 = Boolean.valueOf(context.getString(R.string.enabled_sman6));
        Boolean mockSman62 = Boolean.valueOf(context.getString(R.string.enabled_sman6_2));
        Boolean mockMScale = Boolean.valueOf(context.getString(R.string.enabled_mscale));
        Boolean mockMScale2 = Boolean.valueOf(context.getString(R.string.enabled_mscale2));
        Boolean mockMScale3 = Boolean.valueOf(context.getString(R.string.enabled_mscale2));
        Boolean mockManometer = Boolean.valueOf(context.getString(R.string.enabled_manometer));
        Boolean mockManometer2 = Boolean.valueOf(context.getString(R.string.enabled_manometer2));
        Boolean mockManometer3 = Boolean.valueOf(context.getString(R.string.enabled_manometer3));
        Boolean mockManometer4 = Boolean.valueOf(context.getString(R.string.enabled_manometer4));
        Boolean mockFlamewalker = Boolean.valueOf(context.getString(R.string.enabled_flamewalker));
        Boolean mockFlamewalker2 = Boolean.valueOf(context.getString(R.string.enabled_flamewalker2));
        Boolean mockVacuum = Boolean.valueOf(context.getString(R.string.enabled_vacuum));
        Boolean mockVacuum2 = Boolean.valueOf(context.getString(R.string.enabled_vacuum2));

        // A delay of 0 sends the first reading at once on the timer's thread. Later readings
        // follow every timerDelayScanning ms, here 3000 ms.
        if(mockMpc){

            timerMPC = new Timer();
            // scheduleAtFixedRate times each run from its planned start, not from the end of the
            // previous run. If one run is late, the timer fires the missed runs in quick
            // succession to keep the average rate.
            timerMPC.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMPCPerformed();
                }
            }, 0, timerDelayScanning);

        }
        // Period is 3000 + 200 = 3200 ms.
        if(mockMpc2){

            timerMPC2 = new Timer();
            timerMPC2.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMPC2Performed();
                }
            }, 0, timerDelayScanning + 200);

        }
        // Period is 3000 + 400 = 3400 ms, the same as the three scale timers.
        if(mockMpg) {

            timerMPG = new Timer();
            timerMPG.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMPGPerformed();
                }
            }, 0, timerDelayScanning + 400);

        }
        // This timer and the next two pressure timers all run at 3000 + 600 = 3600 ms, each on its
        // own thread.
        if(mockMpg2) {

            timerMPG2 = new Timer();
            timerMPG2.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMPG2Performed();
                }
            }, 0, timerDelayScanning + 600);

        }
        if(mockMpg3) {

            timerMPG3 = new Timer();
            timerMPG3.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMPG3Performed();
                }
            }, 0, timerDelayScanning + 600);

        }
        if(mockMpg4) {

            timerMPG4 = new Timer();
            timerMPG4.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMPG4Performed();
                }
            }, 0, timerDelayScanning + 600);

        }
         // Period is 3000 + 800 = 3800 ms.
         if(mockMp){

            timerMP = new Timer();
            timerMP.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMPPerformed();
                }
            }, 0, timerDelayScanning + 800);

        }

        // The second, third and fourth psychrometer timers share a 3900 ms period (3000 + 900), as
        // do the manometer and vacuum timers.
        if(mockMp2){

            timerMP2 = new Timer();
            timerMP2.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMP2Performed();
                }
            }, 0, timerDelayScanning + 900);

        }
        if(mockMp3){

            timerMP3 = new Timer();
            timerMP3.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMP3Performed();
                }
            }, 0, timerDelayScanning + 900);

        }
        if(mockMp4){

            timerMP4 = new Timer();
            timerMP4.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMP4Performed();
                }
            }, 0, timerDelayScanning + 900);

        }
        // All four SIKSMAN timers run every 3000 + 1000 = 4000 ms. This one calls
        // timerSMAN5Performed and the next one calls timerSMAN5Performed2.
        if(mockSman5){

            timerSMAN5 = new Timer();
            timerSMAN5.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerSMAN5Performed();
                }
            }, 0, timerDelayScanning + 1000);

        }
        if(mockSman52){

            timerSMAN52 = new Timer();
            timerSMAN52.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerSMAN5Performed2();
                }
            }, 0, timerDelayScanning + 1000);

        }
        // timerSMAN6 drives timerSMAN6Performed and timerSMAN62 drives timerSMAN6Performed2, both
        // at 4000 ms.
        if(mockSman6){

            timerSMAN6 = new Timer();
            timerSMAN6.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerSMAN6Performed();
                }
            }, 0, timerDelayScanning + 1000);

        }
        if(mockSman62){

            timerSMAN62 = new Timer();
            timerSMAN62.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerSMAN6Performed2();
                }
            }, 0, timerDelayScanning + 1000);

        }
        // Scale timers run every 3400 ms.
        if(mockMScale){

            timerMSCALE = new Timer();
            timerMSCALE.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMSCALEPerformed();
                }
            }, 0, timerDelayScanning + 400);

        }
        if(mockMScale2){

            timerMSCALE2 = new Timer();
            timerMSCALE2.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMSCALE2Performed();
                }
            }, 0, timerDelayScanning + 400);

        }
        if(mockMScale3){

            timerMSCALE3 = new Timer();
            timerMSCALE3.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMSCALE3Performed();
                }
            }, 0, timerDelayScanning + 400);

        }
        // Manometer timers run every 3900 ms.
        if(mockManometer){

            timerManometer = new Timer();
            timerManometer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMANOMETERPerformed();
                }
            }, 0, timerDelayScanning + 900);

        }
        if(mockManometer2){

            timerManometer2 = new Timer();
            timerManometer2.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMANOMETER2Performed();
                }
            }, 0, timerDelayScanning + 900);

        }
        if(mockManometer3){

            timerManometer3 = new Timer();
            timerManometer3.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMANOMETER3Performed();
                }
            }, 0, timerDelayScanning + 900);

        }
        if(mockManometer4){

            timerManometer4 = new Timer();
            timerManometer4.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerMANOMETER4Performed();
                }
            }, 0, timerDelayScanning + 900);

        }

        // Fastest timer, at 3000 - 2000 = 1000 ms, so its five-call live/saved cycle completes
        // about every 5 seconds.
        if(mockFlamewalker){

            timerFlamewalker = new Timer();
            timerFlamewalker.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerFLAMEWALKERPerformed();
                }
            }, 0, timerDelayScanning - 2000);

        }
       // Period is 3000 - 1000 = 2000 ms, so this five-call cycle spans about 10 seconds.
       if(mockFlamewalker2){

            timerFlamewalker2 = new Timer();
            timerFlamewalker2.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerFLAMEWALKER2Performed();
                }
            }, 0, timerDelayScanning - 1000);

        }
        // Vacuum timers run every 3900 ms.
        if(mockVacuum){

            timerVacuum = new Timer();
            timerVacuum.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerVacuumPerformed();
                }
            }, 0, timerDelayScanning + 900);

        }
        if(mockVacuum2){

            timerVacuum2 = new Timer();
            timerVacuum2.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    timerVacuum2Performed();
                }
            }, 0, timerDelayScanning + 900);

        }

    }

    /**
     * Builds one PIPECLAMPData reading, wraps it and broadcasts it on timerMPC's thread. The
     * setting flag and temperature are read from resources again on every call, so the broadcast
     * values stay fixed unless the resources differ.
     */
    public void timerMPCPerformed(){
        try{
            // Boolean.parseBoolean gives false for any text other than "true" in any case.
            // Float.parseFloat throws NumberFormatException on text it cannot parse. The handler
            // below does not catch that exception, and an exception escaping a TimerTask ends the
            // Timer's thread, which stops this tool's broadcasts.
            PIPECLAMPData mpcData = new PIPECLAMPData(4, Boolean.parseBoolean(context.getString(R.string.mpc_setting)), "BF", "123456", "20171212", Float.parseFloat(context.getString(R.string.mpc_temp)), false, 1);
            // MockPackage is an inner class, so a new GetPackageData instance is created on each
            // call to serve as its enclosing object.
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(mpcData);
            // The tool object is built from the same package that is broadcast beside it, so
            // receivers get both the wrapped reading and the tool derived from it.
            PIPECLAMP mTool = new PIPECLAMP(mData);

            // Action string that receivers register for. The keys "tool" and "response" must match
            // the keys they read back.
            Intent intent = new Intent("SIKResponseFound");
            // Tool and package travel in one intent, so a receiver can identify the tool and read
            // its values from a single broadcast.
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            // LocalBroadcastManager delivers only to receivers registered inside this app process.
            // sendBroadcast queues the intent and returns, and receivers run later on the main
            // thread.
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            // Only InvalidBLEPackageException is caught. It is logged at debug level and the timer
            // keeps running, so the next tick tries again with newly built data.
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Same flow as timerMPCPerformed, but with another serial and the mpc2 resources, so the two
     * PIPECLAMP tools appear as separate tools with their own readings.
     */
    public void timerMPC2Performed(){
        try{
            PIPECLAMPData mpcData = new PIPECLAMPData(4, Boolean.parseBoolean(context.getString(R.string.mpc2_setting)), "BF", "234567", "20171212", Float.parseFloat(context.getString(R.string.mpc2_temp)), false, 1);
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(mpcData);
            PIPECLAMP mTool = new PIPECLAMP(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Builds a PRESSUREData reading from the setting flag and four float resources. Its first
     * argument is 80, where the other pressure methods pass 4.
     */
    public void timerMPGPerformed(){
        try{

            // Four float resources supply the pressure, barometer and both compensated values. A
            // missing or non-numeric one throws before anything is broadcast.
            PRESSUREData mpgData = new PRESSUREData(80, Boolean.parseBoolean(context.getString(R.string.mpg_setting)), "BG", "345678", "20171212", Float.parseFloat(context.getString(R.string.mpg_pressure)), Float.parseFloat(context.getString(R.string.mpg_barometer)), Float.parseFloat(context.getString(R.string.mpg_compensated_psia)), Float.parseFloat(context.getString(R.string.mpg_compensated_psig)), false, 1);
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(mpgData);
            PRESSURE mTool = new PRESSURE(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Second pressure reading, taken entirely from the mpg2 resources with its own serial.
     */
    public void timerMPG2Performed(){
        try{
            PRESSUREData mpgData = new PRESSUREData(4, Boolean.parseBoolean(context.getString(R.string.mpg2_setting)), "BG", "456789", "20171212", Float.parseFloat(context.getString(R.string.mpg2_pressure)), Float.parseFloat(context.getString(R.string.mpg2_barometer)), Float.parseFloat(context.getString(R.string.mpg2_compensated_psia)), Float.parseFloat(context.getString(R.string.mpg2_compensated_psig)), false, 1);
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(mpgData);
            PRESSURE mTool = new PRESSURE(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Third pressure reading, the only pressure method where one value changes on every call.
     */
    public void timerMPG3Performed(){
        try{
           // Random.nextInt(15) returns 0 to 14, so adding 65 gives 65 to 79; a draw of 7, for
           // example, gives 72. A new Random is created on each call.
           int compensated_psia = new Random().nextInt(80-65) + 65;

            // The setting flag comes from mpg2_setting, the same resource as timerMPG2Performed.
            // The random int is widened to float and takes the slot where the other pressure
            // methods pass their compensated psig resource.
            PRESSUREData mpgData = new PRESSUREData(4, Boolean.parseBoolean(context.getString(R.string.mpg2_setting)), "BG", "456713", "20171215", Float.parseFloat(context.getString(R.string.mpg3_pressure)), Float.parseFloat(context.getString(R.string.mpg3_barometer)), Float.parseFloat(context.getString(R.string.mpg3_compensated_psia)), compensated_psia, false, 1);

            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(mpgData);
            PRESSURE mTool = new PRESSURE(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Fourth pressure reading, built only from the mpg4 resources.
     */
    public void timerMPG4Performed(){
        try{
            PRESSUREData mpgData = new PRESSUREData(4, Boolean.parseBoolean(context.getString(R.string.mpg4_setting)), "BG", "456717", "20171218", Float.parseFloat(context.getString(R.string.mpg4_pressure)), Float.parseFloat(context.getString(R.string.mpg4_barometer)), Float.parseFloat(context.getString(R.string.mpg4_compensated_psia)), Float.parseFloat(context.getString(R.string.mpg4_compensated_psig)), false, 1);
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(mpgData);
            PRESSURE mTool = new PRESSURE(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

      /**
       * Builds a PSYCHROMETERData reading from the mp resources. Five float values follow the
       * setting flag, code and serial, and each one is parsed again on every tick.
       */
      public void timerMPPerformed(){
        try{
            PSYCHROMETERData mpData = new PSYCHROMETERData(60, Boolean.parseBoolean(context.getString(R.string.mp_setting)), "BH", "567890", "20171212", Float.parseFloat(context.getString(R.string.mp_db)), Float.parseFloat(context.getString(R.string.mp_wb)), Float.parseFloat(context.getString(R.string.mp_humidity)), Float.parseFloat(context.getString(R.string.mp_dp)), Float.parseFloat(context.getString(R.string.mp_Enthalpy)), false, 1);
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(mpData);
            PSYCHROMETER mTool = new PSYCHROMETER(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Second psychrometer reading, built from the mp2 resources with its own serial.
     */
    public void timerMP2Performed(){
        try{
            PSYCHROMETERData mpData = new PSYCHROMETERData(4, Boolean.parseBoolean(context.getString(R.string.mp2_setting)), "BH", "678901", "20171212", Float.parseFloat(context.getString(R.string.mp2_db)), Float.parseFloat(context.getString(R.string.mp2_wb)), Float.parseFloat(context.getString(R.string.mp2_humidity)), Float.parseFloat(context.getString(R.string.mp2_dp)), Float.parseFloat(context.getString(R.string.mp2_Enthalpy)), false, 1);

            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(mpData);
            PSYCHROMETER mTool = new PSYCHROMETER(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }
    /**
     * Psychrometer reading whose first float value changes on every call.
     */
    public void timerMP3Performed(){
        try{
            // Same 65-to-79 range as timerMPG3Performed: nextInt(15) plus 65.
            int random = new Random().nextInt(80-65) + 65;
            // The random value takes the slot where the other psychrometer methods pass their db
            // resource. The remaining values come from the mp3 resources.
            PSYCHROMETERData mpData = new PSYCHROMETERData(50, Boolean.parseBoolean(context.getString(R.string.mp3_setting)), "BH", "123123", "10111212", random, Float.parseFloat(context.getString(R.string.mp3_wb)), Float.parseFloat(context.getString(R.string.mp3_humidity)), Float.parseFloat(context.getString(R.string.mp3_dp)), Float.parseFloat(context.getString(R.string.mp3_Enthalpy)), false, 1);

            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(mpData);
            PSYCHROMETER mTool = new PSYCHROMETER(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }
    /**
     * Reads the same mp resources as timerMPPerformed, so its values match that tool's while its
     * serial differs.
     */
    public void timerMP4Performed(){
        try{
            PSYCHROMETERData mpData = new PSYCHROMETERData(50, Boolean.parseBoolean(context.getString(R.string.mp4_setting)), "BH", "44444", "6365333", Float.parseFloat(context.getString(R.string.mp_db)), Float.parseFloat(context.getString(R.string.mp_wb)), Float.parseFloat(context.getString(R.string.mp_humidity)), Float.parseFloat(context.getString(R.string.mp_dp)), Float.parseFloat(context.getString(R.string.mp_Enthalpy)), false, 1);

            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(mpData);
            PSYCHROMETER mTool = new PSYCHROMETER(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Builds a SIKSMANData reading in two steps. Five values are chosen as either random or fixed,
     * four more always come from resources, and then the reading is wrapped and broadcast.
     */
    public void timerSMAN5Performed(){
        try{
            float slt;
            float slp;
            float llt;
            float llp;
            float odb;
            // sman5Random is a compile-time false, so the else branch runs and all five values
            // come from the mocksman5 resources. Setting the constant to true selects the random
            // ranges instead.
            if (sman5Random){
                // nextInt((300-220)+1), that is nextInt(81), returns 0 to 80, so slt lands in 220
                // to 300 inclusive. The same +1 makes slp 50 to 130, llt and llp 200 to 250, and
                // odb 60 to 90.
                slt = new Random().nextInt((300-220)+1) + 220;
                slp = new Random().nextInt((130-50)+1) + 50;
                llt = new Random().nextInt((250-200)+1) + 200;
                llp = new Random().nextInt((250-200)+1) + 200;
                odb = new Random().nextInt((90-60)+1)+60;
            }else{
                slt = Float.parseFloat(context.getString(R.string.mocksman5_slt));
                slp = Float.parseFloat(context.getString(R.string.mocksman5_slp));
                llt = Float.parseFloat(context.getString(R.string.mocksman5_llt));
                llp = Float.parseFloat(context.getString(R.string.mocksman5_llp));
                odb = Float.parseFloat(context.getString(R.string.mocksman5_odb));
            };
            float iwb;
            float vacuum;
            float leakRate;
            int refrig;
            // These four values are read from resources whichever branch ran above.
            iwb = Float.parseFloat(context.getString(R.string.mocksman5_iwb));
            vacuum = Float.parseFloat(context.getString(R.string.mocksman5_vacuum));
            leakRate = Float.parseFloat(context.getString(R.string.mocksman5_leakRate));
            // refrig goes through Integer.parseInt, so a resource such as "1.0" throws
            // NumberFormatException here instead of being truncated.
            refrig = Integer.parseInt(context.getString(R.string.mocksman5_refrig));

            // Unlike the PIPECLAMP and PRESSURE constructors, SIKSMANData takes no setting flag
            // and no trailing false, 1 arguments.
            SIKSMANData smanData = new SIKSMANData(4, "BR", "789012", "20171212", slt, slp, llt, llp, odb, iwb, vacuum, leakRate, refrig);
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(smanData);
            SIKSMAN mTool = new SIKSMAN(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Second SIKSMAN simulation. It has the same structure as timerSMAN5Performed but reads the
     * mocksman5_2 resources and sets a firmware version before wrapping.
     */
    public void timerSMAN5Performed2(){
        try{
            float slt;
            float slp;
            float llt;
            float llp;
            float odb;
            if (sman5Random){
                slt = new Random().nextInt((300-220)+1) + 220;
                slp = new Random().nextInt((130-50)+1) + 50;
                llt = new Random().nextInt((250-200)+1) + 200;
                llp = new Random().nextInt((250-200)+1) + 200;
                odb = new Random().nextInt((90-60)+1)+60;
            }else{
                slt = Float.parseFloat(context.getString(R.string.mocksman5_2_slt));
                slp = Float.parseFloat(context.getString(R.string.mocksman5_2_slp));
                llt = Float.parseFloat(context.getString(R.string.mocksman5_2_llt));
                llp = Float.parseFloat(context.getString(R.string.mocksman5_2_llp));
                odb = Float.parseFloat(context.getString(R.string.mocksman5_2_odb));
            };
            float iwb;
            float vacuum;
            float leakRate;
            int refrig;
            iwb = Float.parseFloat(context.getString(R.string.mocksman5_2_iwb));
            vacuum = Float.parseFloat(context.getString(R.string.mocksman5_2_vacuum));
            leakRate = Float.parseFloat(context.getString(R.string.mocksman5_2_leakRate));
            refrig = Integer.parseInt(context.getString(R.string.mocksman5_2_refrig));

            // Held as SIKToolData. Its firmwareVersion field is assigned before MockPackage is
            // built, so the package carries that value.
            SIKToolData smanData = new SIKSMANData(4, "BT", "789013", "20171212", slt, slp, llt, llp, odb, iwb, vacuum, leakRate, refrig);
            // Float.parseFloat("1.39") yields the float nearest 1.39, the same value as the
            // literal 1.39f.
            smanData.firmwareVersion = Float.parseFloat("1.39");
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(smanData);
            SIKSMAN mTool = new SIKSMAN(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Reads the same mocksman5_2 resources as timerSMAN5Performed2, so its values match that
     * tool's. The first argument is 8, and the code and serial differ.
     */
    public void timerSMAN6Performed(){
        try{
            float slt;
            float slp;
            float llt;
            float llp;
            float odb;
            if (sman5Random){
                slt = new Random().nextInt((300-220)+1) + 220;
                slp = new Random().nextInt((130-50)+1) + 50;
                llt = new Random().nextInt((250-200)+1) + 200;
                llp = new Random().nextInt((250-200)+1) + 200;
                odb = new Random().nextInt((90-60)+1)+60;
            }else{
                slt = Float.parseFloat(context.getString(R.string.mocksman5_2_slt));
                slp = Float.parseFloat(context.getString(R.string.mocksman5_2_slp));
                llt = Float.parseFloat(context.getString(R.string.mocksman5_2_llt));
                llp = Float.parseFloat(context.getString(R.string.mocksman5_2_llp));
                odb = Float.parseFloat(context.getString(R.string.mocksman5_2_odb));
            };
            float iwb;
            float vacuum;
            float leakRate;
            int refrig;
            iwb = Float.parseFloat(context.getString(R.string.mocksman5_2_iwb));
            vacuum = Float.parseFloat(context.getString(R.string.mocksman5_2_vacuum));
            leakRate = Float.parseFloat(context.getString(R.string.mocksman5_2_leakRate));
            refrig = Integer.parseInt(context.getString(R.string.mocksman5_2_refrig));

            SIKToolData smanData = new SIKSMANData(8, "CP", "789014", "20171212", slt, slp, llt, llp, odb, iwb, vacuum, leakRate, refrig);
            smanData.firmwareVersion = Float.parseFloat("1.39");
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(smanData);
            SIKSMAN mTool = new SIKSMAN(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Also uses the mocksman5_2 resources and version 1.39, with first argument 2 and its own code
     * and serial.
     */
    public void timerSMAN6Performed2(){
        try{
            float slt;
            float slp;
            float llt;
            float llp;
            float odb;
            if (sman5Random){
                slt = new Random().nextInt((300-220)+1) + 220;
                slp = new Random().nextInt((130-50)+1) + 50;
                llt = new Random().nextInt((250-200)+1) + 200;
                llp = new Random().nextInt((250-200)+1) + 200;
                odb = new Random().nextInt((90-60)+1)+60;
            }else{
                slt = Float.parseFloat(context.getString(R.string.mocksman5_2_slt));
                slp = Float.parseFloat(context.getString(R.string.mocksman5_2_slp));
                llt = Float.parseFloat(context.getString(R.string.mocksman5_2_llt));
                llp = Float.parseFloat(context.getString(R.string.mocksman5_2_llp));
                odb = Float.parseFloat(context.getString(R.string.mocksman5_2_odb));
            };
            float iwb;
            float vacuum;
            float leakRate;
            int refrig;
            iwb = Float.parseFloat(context.getString(R.string.mocksman5_2_iwb));
            vacuum = Float.parseFloat(context.getString(R.string.mocksman5_2_vacuum));
            leakRate = Float.parseFloat(context.getString(R.string.mocksman5_2_leakRate));
            refrig = Integer.parseInt(context.getString(R.string.mocksman5_2_refrig));

            SIKToolData smanData = new SIKSMANData(2, "CO", "789015", "20171212", slt, slp, llt, llp, odb, iwb, vacuum, leakRate, refrig);
            smanData.firmwareVersion = Float.parseFloat("1.39");
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(smanData);
            SIKSMAN mTool = new SIKSMAN(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Scale reading with a single weight value taken from mscale_weight.
     */
    public void timerMSCALEPerformed(){
        try{
           SCALEData scaleData = new SCALEData(4, "BO", "890123", "20171212", Float.parseFloat(context.getString(R.string.mscale_weight)), false, 1);
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(scaleData);
            SCALE mTool = new SCALE(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    public void timerMSCALE2Performed() {
        try {
            // Reads mscale_weight like timerMSCALEPerformed, so both scales report the same weight
            // under different codes and serials.
            SCALEData scaleData = new SCALEData(4, "CK", "890124", "20171212", Float.parseFloat(context.getString(R.string.mscale_weight)), false, 1);
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(scaleData);
            SCALE mTool = new SCALE(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (InvalidBLEPackageException e) {
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }
        /**
         * Third scale, reading mscale2_weight, with first argument 2.
         */
        public void timerMSCALE3Performed() {
            try {
                SCALEData scaleData = new SCALEData(2, "CL", "890125", "20171212", Float.parseFloat(context.getString(R.string.mscale2_weight)), false, 1);
                GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(scaleData);
                SCALE mTool = new SCALE(mData);

                Intent intent = new Intent("SIKResponseFound");
                intent.putExtra("tool", mTool);
                intent.putExtra("response", mData);
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            } catch (InvalidBLEPackageException e) {
                Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
            }

    }

    /**
     * Manometer reading with a single pressure value. The boolean after the first argument is a
     * constant rather than a resource: true here and in timerMANOMETER4Performed, false in the
     * other two.
     */
    public void timerMANOMETERPerformed(){
        try{
            MANOMETERData manometerData = new MANOMETERData(4, true, "BX", "000123", "20200101", Float.parseFloat(context.getString(R.string.mockmanometer_p1)),false, 1);
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(manometerData);
            MANOMETER mTool = new MANOMETER(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Same as timerMANOMETERPerformed but with the boolean false, the mockmanometer_p2 value and
     * another serial.
     */
    public void timerMANOMETER2Performed(){
        try{
            MANOMETERData manometerData = new MANOMETERData(4, false, "BX", "000345", "20200101", Float.parseFloat(context.getString(R.string.mockmanometer_p2)),false, 1);
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(manometerData);
            MANOMETER mTool = new MANOMETER(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Uses mockmanometer_p3 with the boolean false and its own serial.
     */
    public void timerMANOMETER3Performed(){
        try{
            MANOMETERData manometerData = new MANOMETERData(4, false, "BX", "000347", "20200101", Float.parseFloat(context.getString(R.string.mockmanometer_p3)),false, 1);
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(manometerData);
            MANOMETER mTool = new MANOMETER(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }
    /**
     * Uses mockmanometer_p4 with the boolean true and its own serial.
     */
    public void timerMANOMETER4Performed(){
        try{
            MANOMETERData manometerData = new MANOMETERData(4, true, "BX", "000127", "20200101", Float.parseFloat(context.getString(R.string.mockmanometer_p4)),false, 1);
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(manometerData);
            MANOMETER mTool = new MANOMETER(mData);

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }


    /**
     * Builds one FLAMEWALKERData reading per tick. In each run of five ticks the first four carry
     * the live mark and the fifth carries the saved mark, while packet numbers cycle 1 to 3 on
     * their own. Both counters are instance fields, so their positions persist across ticks and
     * are not reset by closeConnection.
     */
    public void timerFLAMEWALKERPerformed(){
        try{
            int combustionDataMarked;
            // The reset comes before the increment. After a fifth call leaves the count at 5, the
            // next call sets it to 0 and the increment makes it 1, restarting the cycle. From 0
            // the increments give 1, 2, 3, 4 (live) and then 5 (saved).
            if(combustionDatMarkCount == 5){
                combustionDatMarkCount = 0;
            }
            if(++combustionDatMarkCount < 5){
                // Both marks are parsed from resources with Integer.parseInt. The selects below
                // compare the result with 1 to choose between live and saved resources.
                combustionDataMarked = Integer.parseInt(context.getString(R.string.mockflamewalker_combustionDataMarkLive));
            }else{
                combustionDataMarked = Integer.parseInt(context.getString(R.string.mockflamewalker_combustionDataMarkSaved));
            }
            // Bounds of the range for the live stack temperature.
            float randomIntervalA = 290;
            float randomIntervalB = 470;
            // Random live stack temperature between 290 and 470
            double randomFloor = (Math.random() * ((randomIntervalB - randomIntervalA) + 1.0f)) + randomIntervalA;
            // Math.random() is in [0, 1). Multiplied by (470 - 290 + 1) = 181 it gives [0, 181),
            // and adding 290 gives [290, 471). Floor then yields a whole number from 290 to 470;
            // for example, 0.5 gives 380.5 and then 380.
            float randomCalcA = (float) Math.floor(randomFloor);

            // When the mark equals 1, the random temperature is used and each value below comes
            // from its live resource. Any other mark takes the S-suffixed resources instead. The
            // random value is computed on every call, even when it goes unused.
            float stackTemp = (combustionDataMarked == 1) ? randomCalcA : Float.parseFloat(context.getString(R.string.mockflamewalker_stackTempS));
            float oxygen = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_oxygen : R.string.mockflamewalker_oxygenS));
            float co = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_co : R.string.mockflamewalker_coS));
            float coAir = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_coAir : R.string.mockflamewalker_coAirS));
            float ea = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_ea : R.string.mockflamewalker_eaS));
            float co2 = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_co2 : R.string.mockflamewalker_co2S));
            float efficiency = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_efficiency : R.string.mockflamewalker_efficiencyS));
            float dp = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_dp : R.string.mockflamewalker_dpS));
            // efficiencyNet comes from the qA resources and follows the same live or saved choice
            // as the others.
            float efficiencyNet = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_qA : R.string.mockflamewalker_qAS));

            // The packet number is read here, before it is stepped below, so the first reading
            // carries 1. Every argument after efficiencyNet comes from the same resource whatever
            // the mark.
            FLAMEWALKERData flameData = new FLAMEWALKERData(4, "BK", "000777", flamewalkerPacket, stackTemp, oxygen, co, coAir, ea, co2, efficiency, dp, efficiencyNet, Float.parseFloat(context.getString(R.string.mockflamewalker_o2ref)), Float.parseFloat(context.getString(R.string.mockflamewalker_o2refS)), Float.parseFloat(context.getString(R.string.mockflamewalker_dd)), Float.parseFloat(context.getString(R.string.mockflamewalker_df)), Float.parseFloat(context.getString(R.string.mockflamewalker_dof)), Float.parseFloat(context.getString(R.string.mockflamewalker_draft)), Float.parseFloat(context.getString(R.string.mockflamewalker_pP1s)), Float.parseFloat(context.getString(R.string.mockflamewalker_pP2s)), Float.parseFloat(context.getString(R.string.mockflamewalker_pP1)), Float.parseFloat(context.getString(R.string.mockflamewalker_pP2)), Float.parseFloat(context.getString(R.string.mockflamewalker_fpInput)), Float.parseFloat(context.getString(R.string.mockflamewalker_fpOutput)), Float.parseFloat(context.getString(R.string.mockflamewalker_fpOutput2)), Float.parseFloat(context.getString(R.string.mockflamewalker_smoke)), Float.parseFloat(context.getString(R.string.mockflamewalker_paTemp)), Float.parseFloat(context.getString(R.string.mockflamewalker_paTempS)), Float.parseFloat(context.getString(R.string.mockflamewalker_ambientCO)), Float.parseFloat(context.getString(R.string.mockflamewalker_ambientCOs)), combustionDataMarked, Integer.parseInt(context.getString(R.string.mockflamewalker_pump)), Integer.parseInt(context.getString(R.string.mockflamewalker_testPerforming)), Integer.parseInt(context.getString(R.string.mockflamewalker_equipmentType)), Integer.parseInt(context.getString(R.string.mockflamewalker_fuelType)), Integer.parseInt(context.getString(R.string.mockflamewalker_equipmentTypeS)), Integer.parseInt(context.getString(R.string.mockflamewalker_fuelTypeS)), Integer.parseInt(context.getString(R.string.mockflamewalker_efficiencyCalc)), Float.parseFloat(context.getString(R.string.mockflamewalker_customFuelCO2MaxA)), Float.parseFloat(context.getString(R.string.mockflamewalker_customFuelCO2MaxB)), Float.parseFloat(context.getString(R.string.mockflamewalker_customFuelCO2MaxC)), Integer.parseInt(context.getString(R.string.mockflamewalker_draftTestMark)));
            // When the number reaches 3 it is set to 0 and then incremented to 1, giving the
            // sequence 1, 2, 3, 1.
            if(flamewalkerPacket == 3){
                flamewalkerPacket = 0;
            }
            flamewalkerPacket++;
            // Packaging and broadcasting follow the same path as for the other tools.
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(flameData);
            FLAMEWALKER mTool = new FLAMEWALKER((mData));

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Second combustion simulation with its own counters. It matches timerFLAMEWALKERPerformed
     * except that the live stack temperature comes from a resource and the code and serial differ.
     */
    public void timerFLAMEWALKER2Performed(){
        try{
            int combustionDataMarked;
            // Same five-step cycle: counts 1 to 4 choose the live mark and count 5 the saved mark.
            if(combustionDatMarkCount2 == 5){
                combustionDatMarkCount2 = 0;
            }
            if(++combustionDatMarkCount2 < 5){
                combustionDataMarked = Integer.parseInt(context.getString(R.string.mockflamewalker_combustionDataMarkLive));
            }else{
                combustionDataMarked = Integer.parseInt(context.getString(R.string.mockflamewalker_combustionDataMarkSaved));
            }

            // The live stack temperature is the mockflamewalker_stackTemp2 resource, so this
            // tool's live readings do not change between ticks.
            float stackTemp = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_stackTemp2 : R.string.mockflamewalker_stackTempS));
            float oxygen = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_oxygen : R.string.mockflamewalker_oxygenS));
            float co = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_co : R.string.mockflamewalker_coS));
            float coAir = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_coAir : R.string.mockflamewalker_coAirS));
            float ea = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_ea : R.string.mockflamewalker_eaS));
            float co2 = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_co2 : R.string.mockflamewalker_co2S));
            float efficiency = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_efficiency : R.string.mockflamewalker_efficiencyS));
            float dp = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_dp : R.string.mockflamewalker_dpS));
            float efficiencyNet = Float.parseFloat(context.getString((combustionDataMarked == 1) ? R.string.mockflamewalker_qA : R.string.mockflamewalker_qAS));

            FLAMEWALKERData flameData = new FLAMEWALKERData(4, "BI", "000778", flamewalker2Packet, stackTemp, oxygen, co, coAir, ea, co2, efficiency, dp, efficiencyNet, Float.parseFloat(context.getString(R.string.mockflamewalker_o2ref)), Float.parseFloat(context.getString(R.string.mockflamewalker_o2refS)), Float.parseFloat(context.getString(R.string.mockflamewalker_dd)), Float.parseFloat(context.getString(R.string.mockflamewalker_df)), Float.parseFloat(context.getString(R.string.mockflamewalker_dof)), Float.parseFloat(context.getString(R.string.mockflamewalker_draft)), Float.parseFloat(context.getString(R.string.mockflamewalker_pP1s)), Float.parseFloat(context.getString(R.string.mockflamewalker_pP2s)), Float.parseFloat(context.getString(R.string.mockflamewalker_pP1)), Float.parseFloat(context.getString(R.string.mockflamewalker_pP2)), Float.parseFloat(context.getString(R.string.mockflamewalker_fpInput)), Float.parseFloat(context.getString(R.string.mockflamewalker_fpOutput)), Float.parseFloat(context.getString(R.string.mockflamewalker_fpOutput2)), Float.parseFloat(context.getString(R.string.mockflamewalker_smoke)), Float.parseFloat(context.getString(R.string.mockflamewalker_paTemp)), Float.parseFloat(context.getString(R.string.mockflamewalker_paTempS)), Float.parseFloat(context.getString(R.string.mockflamewalker_ambientCO)), Float.parseFloat(context.getString(R.string.mockflamewalker_ambientCOs)), combustionDataMarked, Integer.parseInt(context.getString(R.string.mockflamewalker_pump)), Integer.parseInt(context.getString(R.string.mockflamewalker_testPerforming)), Integer.parseInt(context.getString(R.string.mockflamewalker_equipmentType)), Integer.parseInt(context.getString(R.string.mockflamewalker_fuelType)), Integer.parseInt(context.getString(R.string.mockflamewalker_equipmentTypeS)), Integer.parseInt(context.getString(R.string.mockflamewalker_fuelTypeS)), Integer.parseInt(context.getString(R.string.mockflamewalker_efficiencyCalc)), Float.parseFloat(context.getString(R.string.mockflamewalker_customFuelCO2MaxA)), Float.parseFloat(context.getString(R.string.mockflamewalker_customFuelCO2MaxB)), Float.parseFloat(context.getString(R.string.mockflamewalker_customFuelCO2MaxC)), Integer.parseInt(context.getString(R.string.mockflamewalker_draftTestMark)));
            // The packet number cycles 1, 2, 3 exactly as in the first combustion simulation.
            if(flamewalker2Packet == 3){
                flamewalker2Packet = 0;
            }
            flamewalker2Packet++;
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(flameData);
            FLAMEWALKER mTool = new FLAMEWALKER((mData));

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Vacuum reading made of two random integers and no resource input, so each tick reports new
     * values.
     */
    public void timerVacuumPerformed(){
        try{
            // Two separate Random objects are created per call. nextInt(26000) gives 0 to 25999
            // and nextInt(500) gives 0 to 499.
            Random r = new Random();
            Random ll = new Random();
            VACUUMData vacuumData = new VACUUMData(4,"BV","000225","20200101",r.nextInt(26000), ll.nextInt(500));
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(vacuumData);
            VACUUM mTool = new VACUUM((mData));

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }

    /**
     * Second vacuum with wider ranges: nextInt(260000) gives 0 to 259999 and nextInt(10005) gives
     * 0 to 10004.
     */
    public void timerVacuum2Performed(){
        try{
            Random r = new Random();
            Random ll = new Random();
            VACUUMData vacuumData = new VACUUMData(4,"BU","000226","20200101",r.nextInt(260000), ll.nextInt(10005));
            GetPackageData.MockPackage mData = new GetPackageData().new MockPackage(vacuumData);
            VACUUM mTool = new VACUUM((mData));

            Intent intent = new Intent("SIKResponseFound");
            intent.putExtra("tool", mTool);
            intent.putExtra("response", mData);
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }catch (InvalidBLEPackageException e){
            Log.d(LOG_MOCK_DONGLE_SIKTOOL, e.getMessage().toString());
        }
    }


    /**
     * Stops every simulation that checkForSikTool started. Each timer field is handled the same
     * way and null fields are skipped, so calling this twice, or before any start, has no further
     * effect.
     */
    public void closeConnection() {
        if (timerMPC!=null){
            // cancel discards the scheduled task and ends the thread once any run already in
            // progress returns. That run may still send one last broadcast after this method
            // returns.
            timerMPC.cancel();
            // purge removes cancelled tasks from the timer's queue.
            timerMPC.purge();
            // A cancelled Timer cannot be scheduled again, so the field is cleared.
            // checkForSikTool then creates a new timer, and the null check above skips this one on
            // later calls.
            timerMPC = null;
        }
        if (timerMPC2!=null){
            timerMPC2.cancel();
            timerMPC2.purge();
            timerMPC2 = null;
        }

        if (timerMPG!=null){
            timerMPG.cancel();
            timerMPG.purge();
            timerMPG = null;
        }
        if (timerMPG2!=null){
            timerMPG2.cancel();
            timerMPG2.purge();
            timerMPG2 = null;
        }
        if (timerMPG3!=null){
            timerMPG3.cancel();
            timerMPG3.purge();
            timerMPG3 = null;
        }
        if (timerMPG4!=null){
            timerMPG4.cancel();
            timerMPG4.purge();
            timerMPG4 = null;
        }
        if (timerMP!=null){
            timerMP.cancel();
            timerMP.purge();
            timerMP = null;
        }
        if (timerMP2!=null){
            timerMP2.cancel();
            timerMP2.purge();
            timerMP2 = null;
        }
        if (timerMP3!=null){
            timerMP3.cancel();
            timerMP3.purge();
            timerMP3 = null;
        }
        if (timerMP4!=null){
            timerMP4.cancel();
            timerMP4.purge();
            timerMP4 = null;
        }
        if (timerSMAN5!=null){
            timerSMAN5.cancel();
            timerSMAN5.purge();
            timerSMAN5 = null;
        }
        if (timerSMAN52!=null){
            timerSMAN52.cancel();
            timerSMAN52.purge();
            timerSMAN52 = null;
        }
        if (timerSMAN6!=null){
            timerSMAN6.cancel();
            timerSMAN6.purge();
            timerSMAN6 = null;
        }
        if (timerSMAN62!=null){
            timerSMAN62.cancel();
            timerSMAN62.purge();
            timerSMAN62 = null;
        }
        if (timerMSCALE!=null){
            timerMSCALE.cancel();
            timerMSCALE.purge();
            timerMSCALE = null;
        }
        if (timerMSCALE2!=null){
            timerMSCALE2.cancel();
            timerMSCALE2.purge();
            timerMSCALE2 = null;
        }
        if (timerMSCALE3!=null){
            timerMSCALE3.cancel();
            timerMSCALE3.purge();
            timerMSCALE3 = null;
        }
        if (timerManometer!=null){
            timerManometer.cancel();
            timerManometer.purge();
            timerManometer = null;
        }
        if (timerManometer2!=null){
            timerManometer2.cancel();
            timerManometer2.purge();
            timerManometer2 = null;
        }
        if (timerManometer3!=null){
            timerManometer3.cancel();
            timerManometer3.purge();
            timerManometer3 = null;
        }
        if (timerManometer4!=null){
            timerManometer4.cancel();
            timerManometer4.purge();
            timerManometer4 = null;
        }
        // Each timer runs independently, so the order in which the timers are cancelled makes no
        // difference.
        if (timerVacuum!=null){
            timerVacuum.cancel();
            timerVacuum.purge();
            timerVacuum = null;
        }
        if (timerVacuum2!=null){
            timerVacuum2.cancel();
            timerVacuum2.purge();
            timerVacuum2 = null;
        }
        // The combustion timers are stopped last. Their packet and mark counters are left as they
        // are, so a restart continues each cycle where it stopped.
        if (timerFlamewalker!=null){
            timerFlamewalker.cancel();
            timerFlamewalker.purge();
            timerFlamewalker = null;
        }
        if (timerFlamewalker2!=null){
            timerFlamewalker2.cancel();
            timerFlamewalker2.purge();
            timerFlamewalker2 = null;
        }
    }
}
