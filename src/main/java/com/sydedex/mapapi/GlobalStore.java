/*
 * Keeps process-wide map state behind a lazily created singleton: the device description, static
 * view size and running flag, a list of recorded map centers, and a cell-tower log. initDeviceInfo
 * reads Build fields by reflection, fetches the TelephonyManager and, for a MapActivity, registers
 * a CellLocationListener that appends to curTowers. addInfo records timed entries that point into
 * curTowers by index. getLogParam removes batches of those entries together with their towers and
 * rebases the indices, and setEnable(false) trims both lists.
 */
package com.sydedex.mapapi;

import android.content.Context;
import android.os.Build;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;

class GlobalStore
{

    /**
     * The "unknown" and -1 defaults stay in place until initDeviceInfo replaces them, and logging
     * starts enabled.
     */
    GlobalStore()
    {
        logEnabled = true;
        manufacturer = "unknown";
        model = "unknown";
        SDKversion = -1;
        device = "unknown";
        IMEI = "unknown";
        telephonyManager = null;
        curTowers = new LinkedList();
        logInfos = new LinkedList();
        centers = new ArrayList();
        aPhoneStateListener = null;
        hasInit = false;
    }

    public static GlobalStore getInstance()
    {
        if(instance == null)
            instance = new GlobalStore();
        return instance;
    }

    public static int getsViewHeight()
    {
        return s_viewHeight;
    }

    public static int getsViewWidth()
    {
        return s_viewWidth;
    }

    public static boolean issIsRuning()
    {
        return s_IsRuning;
    }

    public static void setsIsRuning(boolean running)
    {
        s_IsRuning = running;
    }

    public static void setsViewHeight(int height)
    {
        s_viewHeight = height;
    }

    public static void setsViewWidth(int width)
    {
        s_viewWidth = width;
    }

    public synchronized void addCenter(GeoPoint geopoint, int level)
    {
        centers.add(new CenterEntry(geopoint, level));
    }

    /**
     * The size check and the add run under the same lock as centersToStringAndClear, so a drain
     * cannot slip in between them.
     */
    public synchronized void addCenterIfEmpty(GeoPoint geopoint, int level)
    {
        if(centers.size() == 0)
            addCenter(geopoint, level);
    }

    /**
     * Entries are capped at 100; further calls are dropped until getLogParam removes some.
     * towerIndex is the position of the newest tower at logging time, or -1 when none is stored.
     */
    public void addInfo(int type, long startTime, long endTime, String info)
    {
        if(logEnabled && 100 > logInfos.size())
        {
            TowerLogEntry towerlogentry = new TowerLogEntry();
            towerlogentry.info = info;
            towerlogentry.type = type;
            towerlogentry.startTime = startTime;
            towerlogentry.duration = (int)(endTime - startTime);
            towerlogentry.towerIndex = getCurTowerIndex();
            logInfos.add(towerlogentry);
        }
    }

    /**
     * Each center is written as the point's toString, a comma, the level and a semicolon, so a
     * point printing "1,2" at level 5 gives "1,2,5;". With no centers the result is "" and the
     * list is emptied either way.
     */
    public synchronized String centersToStringAndClear()
    {
        String s = "";
        for(Iterator iterator = centers.iterator(); iterator.hasNext();)
        {
            CenterEntry centerentry = (CenterEntry)iterator.next();
            String s1 = s + String.format("%s,%d", new Object[] {
                centerentry.point.toString(), Integer.valueOf(centerentry.level)
            });
            s = s1 + ";";
        }

        centers.clear();
        return s;
    }

    /**
     * Returns the shared placeholder instead of null when no tower is recorded.
     */
    public CellTowerInfo getCurTower()
    {
        if(curTowers == null || curTowers.size() == 0)
            return sFalseData;
        else
            return (CellTowerInfo)curTowers.getLast();
    }

    /**
     * Returns -1 when the list is empty.
     */
    public int getCurTowerIndex()
    {
        return curTowers.size() - 1;
    }

    public String getDevice()
    {
        return device;
    }

    public String getIMEI()
    {
        return IMEI;
    }

    public boolean getLogEnable()
    {
        return logEnabled;
    }

    /**
     * Removes the oldest count entries. Returns null, taking nothing, if fewer than count are stored.
     */
    public CellLogBatch getLogParam(int count)
    {
        if(logInfos.size() < count)
            return null;
        LinkedList linkedlist = new LinkedList();
        for(int j = 0; j < count; j++)
            linkedlist.add(logInfos.removeFirst());

        LinkedList linkedlist1 = new LinkedList();
        // Trace: if the last taken entry has towerIndex 2, towers 0 and 1 are removed, tower 2 is
        // copied but stays first in curTowers because later entries may still point at it, and
        // every remaining index drops by 2. Count must be at least 1, since with 0 the taken list
        // is empty and getLast throws NoSuchElementException.
        int towerIndex = ((TowerLogEntry)linkedlist.getLast()).towerIndex;
        if(towerIndex >= 0)
        {
            // Hand over the towers referenced by the taken entries and rebase the remaining indices.
            for(int k = 0; k < towerIndex; k++)
                linkedlist1.add(curTowers.removeFirst());

            linkedlist1.add(curTowers.getFirst());
            for(Iterator iterator = logInfos.iterator(); iterator.hasNext();)
            {
                TowerLogEntry towerlogentry = (TowerLogEntry)iterator.next();
                towerlogentry.towerIndex -= towerIndex;
            }

        } else
        {
            // Entries logged with no tower (index -1) get the current tower, or the placeholder,
            // as their only reference.
            linkedlist1.add(getCurTower());
        }
        return new CellLogBatch(linkedlist1, linkedlist);
    }

    public String getManufacturer()
    {
        return manufacturer;
    }

    public String getModel()
    {
        return model;
    }

    public int getSDKVersion()
    {
        return SDKversion;
    }

    /**
     * Runs its body at most once, because hasInit is set before the try, so a failure part-way is
     * not retried. Any Build value that is null keeps its default.
     */
    public void initDeviceInfo(Context context)
    {
        if(!hasInit)
        {
            hasInit = true;
            try
            {
                SDKversion = ((Integer)Build.VERSION.class.getField("SDK_INT").get(new Build.VERSION())).intValue();
                Field field = Build.class.getField("MANUFACTURER");
                if((String)field.get(new Build()) != null)
                    manufacturer = (String)field.get(new Build());
                Field field1 = Build.class.getField("MODEL");
                if((String)field1.get(new Build()) != null)
                    model = (String)field1.get(new Build());
                Field field2 = Build.class.getField("DEVICE");
                if((String)field2.get(new Build()) != null)
                    device = (String)field2.get(new Build());
                telephonyManager = (TelephonyManager)context.getSystemService("phone");
                if(telephonyManager.getDeviceId() != null)
                    IMEI = telephonyManager.getDeviceId();
                if(context instanceof MapActivity)
                {
                    aPhoneStateListener = new CellLocationListener(this);
                    // Feeds the current cell location once right away, so curTowers has an entry
                    // before the first change is reported.
                    aPhoneStateListener.onCellLocationChanged(telephonyManager.getCellLocation());
                    telephonyManager.listen(aPhoneStateListener, PhoneStateListener.LISTEN_CELL_LOCATION);
                }
            }
            catch(Exception exception)
            {
                // Device information is optional; defaults are kept on failure.
            }
        }
    }

    /**
     * Disabling drops every log entry and all but the newest tower, matching the listener, which
     * keeps only one tower when logging is off.
     */
    public void setEnable(boolean enable)
    {
        logEnabled = enable;
        if(!enable)
        {
            logInfos.clear();
            if(curTowers.size() > 0)
            {
                Object newestTower = curTowers.getLast();
                curTowers.clear();
                curTowers.add(newestTower);
            }
        }
    }

    private static GlobalStore instance = null;
    private static CellTowerInfo sFalseData = new CellTowerInfo();
    private static boolean s_IsRuning = false;
    private static int s_viewWidth = 0;
    private static int s_viewHeight = 0;
    /**
     * Package-visible so that CellLocationListener can read it directly.
     */
    boolean logEnabled;
    private String manufacturer;
    private String model;
    private int SDKversion;
    private String device;
    private String IMEI;
    TelephonyManager telephonyManager;
    /**
     * Towers are ordered oldest first and newest last; log entries refer to them by position.
     */
    LinkedList curTowers;
    LinkedList logInfos;
    private ArrayList centers;
    private CellLocationListener aPhoneStateListener;
    private boolean hasInit;

}
