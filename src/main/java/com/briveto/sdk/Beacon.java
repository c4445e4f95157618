package com.briveto.sdk;

import android.util.Base64;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

/**
 * Abstract base class for all beacons.
 */
public abstract class Beacon {
    // BT advertisement manufacturer data type
    private static final int GAP_ADTYPE_MANUFACTURER_SPECIFIC = 0xff;
    private static final int GAP_ADTYPE_16BIT_MORE = 0x02;
    private static final int GAP_ADTYPE_16BIT_COMPLETE = 0x03;

    // Limit to the last n pings
    private static final int PING_HISTORY_MAX = 64;

    // Fallback range value
    protected static final int INVALID_RANGE = 255;

    // Company ids used in bluetooth advertisement data
    protected static final int BT_APPLE_COMPANY_ID = 76;
    protected static final int BT_MOTOROLA_COMPANY_ID = 42;
    protected static final int BT_SWIRL_COMPANY_ID = 181;

    // Known services (uuids)
    private static final int BT_TIME_SERVICE = 6149;
    private static final int BT_BATTERY_SERVICE = 6159;
    private static final int SWIRL_IBEACONPLUS_SERVICE = 65258;
    private static final int SWIRL_SECURECAST_SERVICE = 65259;

    // Apple iBeacon type id
    private static final int APPLE_IBEACON_ID = 2;

    // Beacon statuses
    public enum BeaconStatus {
        UNKNOWN, RESOLVING, OUTSIDE, INSIDE, TIMED_OUT, EXPIRED, INVALID;
    }
        
    // TX power levels, indexed by the low two bits of the LID
    private static final int[] TX_POWERS = {
        -23, -6, 0, 4
    };
    
    private static final String INVALID_RSSI = "Invalid RSSI";
    private static final String INVALID_FORMAT = "The data record specified does not match any known format";
    
    private static final String TAG = "Beacon";
    
    // Beacon properties
    protected String mIdentifier;
    protected BeaconStatus mStatus;
    protected byte[] mData;
    protected JSONObject mInfo;
    protected Placement mPlacement;
    protected JSONObject mThresholdPolicy;
    protected int mCompany;
    protected double mThreshold;
    protected double mEntered; // last entered
    protected double mExited; // last exited
    protected double mStatusUpdated; // status last updated
    protected double mNextPing;
    protected double mLastEventTime;
    protected double mCreated;
    protected double mMaxPingAge;
    protected boolean mTap;
    protected boolean mPrivate;
    
    // Wrapped platform
    protected Platform mPlatform;
    protected Options mOptions;
    
    protected List<BeaconPing> mPings;

    // Beacon ping helper
    private static class BeaconPing {
        double timestamp;
        int pathloss;
        
        public BeaconPing(double timestamp, int pathloss) {
            this.timestamp = timestamp;
            this.pathloss = pathloss;
        }
    }
    
    // Create a beacon with its first ping
    protected Beacon(int company, byte[] data, int rssi, double timestamp, 
                     Platform platform, Options options) 
               throws InvalidBeaconException 
    {
        // check rssi
        if (rssi >= 0) {
            throw new InvalidBeaconException(INVALID_RSSI);
        }

        // check required references
        if (platform == null || options == null) {
            throw new InvalidBeaconException("No platform/options");
        }

        // initialize
        mCompany = company;
        mData = data;
        mInfo = null;
        mIdentifier = null;
        mStatus = BeaconStatus.UNKNOWN;
        mCreated = Util.currentTime();
        mPings = new LinkedList<BeaconPing>();
        mPlatform = platform;
        mOptions = options;
        // This must be set before the first ping is added, since getPathloss compares the ping age
        // against it.
        mMaxPingAge = mOptions.getDouble("beacon_max_ping_age");

        // add first ping
        addPing(getPower() - rssi, timestamp);
    }

    // Set the current placement status for this beacon
    protected void setBeaconStatus(BeaconStatus status, JSONObject thresholdPolicy) {
        setBeaconStatus(status, Util.currentTime(), thresholdPolicy);
    }
    
    // Set the current placement status for this beacon with a specific timestamp
    protected void setBeaconStatus(BeaconStatus status, double updated, JSONObject thresholdPolicy) {
        if (mStatus != status) {
            Logger.i(TAG, "%.3f %s -> %s range(raw)=%.3f %s", Util.currentTime(), mStatus.toString(),
                    status.toString(), getRange(1.0, thresholdPolicy), getDebugLabels());
            mStatus = status;
            mStatusUpdated = updated;
        }
    }

    // Set the date entered
    protected void setEntered(double entered) {
        mEntered = entered;
    }

    // Set the date exited
    protected void setExited(double exited) {
        mExited = exited;
    }

    // Set the date of the next ping
    protected void setNextPing(double nextPing) {
        mNextPing = nextPing;
    }

    protected void setLastEventTime(double lastEventTime) {
        mLastEventTime = lastEventTime;
    }

    // Get the beacon's data record
    protected byte[] getData() {
        return mData;
    }

    // Get the beacon info record
    protected JSONObject getInfo() {
        return mInfo;
    }

    // Get the beacon identifier
    public String getIdentifier() {
        return mIdentifier;
    }

    // Get the current beacon's status
    public BeaconStatus getBeaconStatus() {
        return mStatus;
    }

    // Get the most recent pathloss, or INVALID_RANGE if there is no recent ping
    public synchronized int getPathloss() {
        // A ping older than beacon_max_ping_age counts as no signal and yields INVALID_RANGE.
        if (mPings.size() > 0 && (Util.currentTime() - getUpdated() < mMaxPingAge)) {
            return mPings.get(mPings.size() - 1).pathloss;
        }
        else {
            return INVALID_RANGE;
        }
    }    

    // Get the threshold for this beacon
    public double getThreshold() {
        return mThreshold;
    }    

    // Get the threshold policy for this beacon or the specified policy as default
    protected JSONObject getThresholdPolicy(JSONObject defaultThresholdPolicy) {
        return (mThresholdPolicy != null) ? mThresholdPolicy : defaultThresholdPolicy;
    }
 
    // Get the timestamp for when this beacon was created
    //
    public double getCreated() {
        return mCreated;
    }    

    // Get the timestamp of the last range update (secs)
    public synchronized double getUpdated() {
        return (mPings.size() > 0) ? mPings.get(mPings.size() - 1).timestamp : 0;
    }    

    // Get the last ping, or null if there are none
    protected synchronized BeaconPing lastRawPing() {
        return (mPings.size() > 0) ? mPings.get(mPings.size() - 1) : null;
    }    
 
    // Check if this beacon is overlapping with one or more other beacons
    public boolean getOverlapping() {
        return (mPlacement != null) ? mPlacement.isOverlapping() : false;
    }    

    // Get the tap-only policy for this beacon
    public boolean getTap() {
        return mTap;
    }    

    // Get the placement that this beacon belongs to
    public Placement getPlacement() {
        return mPlacement;
    }    

    // Get the serial number of this beacon
    public String getSerial() {
        return (mInfo != null) ? mInfo.getString("serial_number") : "*";
    }
    
    // Get the range, averaged when a threshold is set, otherwise the raw pathloss
    //
    protected double getRange(double RSSIF, JSONObject thresholdPolicy) {
        // A threshold of 0 means the beacon is not resolved or has no threshold, so the raw latest
        // pathloss is used instead of an average.
        if (mThreshold != 0) {
            if (thresholdPolicy != null && "average".equals(thresholdPolicy.getString("policy"))) {
                return rangeAverage(RSSIF, thresholdPolicy);
            }
            else {
                // Any policy other than "average" still averages, but with the default max_age,
                // max_sample and min_sample.
                return rangeAverage(RSSIF, new JSONObject());
            }
        }
        else {
            return this.getPathloss();
        }
    }
    
    // Get the exited date
    //
    public double getExited() {
        return mExited;
    }
    
    // Get the entered date
    //
    public double getEntered() {
        return mEntered;
    }
    
    // Get the next session ping date
    //
    protected double getNextPing() {
        return mNextPing;
    }

    // Get the last event time
    //
    protected double getLastEventTime() {
        return mLastEventTime;
    }

    // Get the status change date
    //
    protected double getStatusUpdated() {
        return mStatusUpdated;
    }

    // Check if resolved
    //
    protected boolean isResolved() {
        return (mIdentifier != null);
    }
    
    // Check if this is a private beacon
    //
    public boolean isPrivate() {
        return mPrivate;
    }
    
    // Called when resolved
    //
    protected void resolve(JSONObject beaconInfo) {
        // A copy of the info record is kept, while the placement is built from the caller's
        // object.
        mInfo = new JSONObject(beaconInfo);
        mIdentifier = mInfo.getString("id");
        mThreshold = mInfo.getDouble("threshold");
        mThresholdPolicy = mInfo.getJSONObject("threshold_policy");
        mTap = mInfo.getBoolean("tap_only");
        mPrivate = mInfo.getBoolean("is_private", false);
        mPlacement = new Placement(this, beaconInfo);
    }

    // Add a ping to the array of pings
    //
    protected void addPing(int pathloss, double timestamp) {
        // Negative pathloss or a zero timestamp is dropped silently, apart from logging; the
        // constructor's first ping can be dropped this way.
        if (pathloss < 0 || timestamp == 0) {
            // invalid
            Logger.d3(TAG, "dropping ping, pathloss %d timestamp %.3f %s", pathloss, timestamp, this);
        }
        else {
            synchronized (this) {
                mPings.add(new BeaconPing(timestamp, pathloss));
                // The history keeps at most PING_HISTORY_MAX entries by removing the oldest from
                // the front.
                while (mPings.size() > PING_HISTORY_MAX) {
                    mPings.remove(0);
                }
            }
        }
    }
    
    // Abstract interface
    protected abstract JSONObject getRequestParams();
    protected abstract void merge(Beacon newBeacon);
    protected abstract boolean match(Beacon newBeacon);
    protected abstract String getDebugLabels();
    public abstract int getPower();

    // Compare beacons for equality by identifier
    //
    @Override
    public boolean equals(Object o) {
        boolean same = false;
        if (this == o) {
            same = true;
        } 
        else if (o == null) {
            same = false;
        }
        else if (Beacon.class.isAssignableFrom(o.getClass())) {
            Beacon b = (Beacon)o;
            // Unresolved beacons are never equal to another object, and a null identifier on the
            // argument side yields false even against another unresolved beacon.
            same = (b.mIdentifier != null && b.mIdentifier.equals(mIdentifier));
        }
        return same;
    }

    // Hash code
    //
    @Override
    public int hashCode() {
        // Falls back to identity hashing until resolved, which stays consistent with equals
        // because unresolved beacons are only equal to themselves.
        return (mIdentifier != null) ? mIdentifier.hashCode() : super.hashCode();
    }

    // String representation for debugging
    //
    @Override
    public String toString() {
        return new JSONObject()
            .put("identifier", mIdentifier)
            .put("status", mStatus.toString())
            .put("pathloss", getPathloss())
            .put("threshold", Util.formatDouble(mThreshold))
            .put("power", getPower())
            .put("created", Util.formatDouble(mCreated))
            .put("updated", Util.formatDouble(getUpdated()))
            .put("overlapping", getOverlapping())
            .put("tap", mTap)
            .put("placement", mPlacement != null ? mPlacement.getIdentifier() : "n/a")
            .put("serial", getSerial())
            .toString();
    }
    
    // Return average pathloss if there are at least min_samples pings within max_age
    //
    private double rangeAverage(double RSSIF, JSONObject params) {
        double now = Util.currentTime();
        double maxAge = params.getDouble("max_age", 3.0);
        int maxSample = params.getInt("max_sample", 10);
        int minSample = params.getInt("min_sample", 3);
        double pathlossSum = 0;
        int count = 0;
        double oldest = 0;
        synchronized (this) {
            // Walks backward from the newest ping and stops at the first ping that is too old or
            // once max_sample is reached, so only a contiguous run of recent pings is averaged.
            for (int i = mPings.size(); --i >= 0; ) {
                double age = now - mPings.get(i).timestamp;
                if (age < maxAge && count < maxSample) {
                    pathlossSum += mPings.get(i).pathloss;
                    oldest = age;
                    count += 1;
                }
                else {
                    break;
                }
            }
        }
        double pathloss = INVALID_RANGE;
        // With fewer than min_sample recent pings, the result is INVALID_RANGE; otherwise the mean
        // is divided by RSSIF, so for example pings of 60, 62 and 64 with RSSIF 1.0 give 62.
        if (count >= minSample) {
            double avg = pathlossSum / count;
            pathloss = avg / RSSIF;
            Logger.d3(TAG, "avg=%.3f rssif=%.3f (%d samples oldest=%.3f) %s", pathloss, RSSIF, count, oldest, getDebugLabels());
        }
        return pathloss;
    }
    
    // Construct a beacon from a beacon's data record
    //
    protected static Beacon fromRecord(byte[] data, int rssi, double timestamp, 
                                       Platform platform, Options options) 
               throws Beacon.InvalidBeaconException 
    {
        Beacon beacon;

        // get manufacturer data
        ArrayList<Integer> serviceUUIDs = new ArrayList<Integer>();
        ByteBuffer manufacturerDataBuffer = getManufactererDataAndServices(data, serviceUUIDs);

        // remaining data should always be 2x LE
        manufacturerDataBuffer.order(ByteOrder.LITTLE_ENDIAN);
        // The company id needs two bytes; anything shorter cannot be classified.
        if (manufacturerDataBuffer.remaining() < 2) {
            throw new InvalidBeaconException(INVALID_FORMAT);
        }

        // get company id, create new beacon
        int company = manufacturerDataBuffer.getShort() & 0xFFFF;
        // Apple data always goes to IBeacon. Otherwise, the Swirl company id or either Swirl
        // service UUID selects SecureCast first, and IBeacon is tried only if the SecureCast parse
        // throws.
        if (company != BT_APPLE_COMPANY_ID) {
            if (company == BT_SWIRL_COMPANY_ID || 
                serviceUUIDs.contains(SWIRL_SECURECAST_SERVICE) ||
                serviceUUIDs.contains(SWIRL_IBEACONPLUS_SERVICE))
            {
                try {
                    beacon = new SecureCastBeacon(data, company, manufacturerDataBuffer, rssi, timestamp, platform, options);
                }
                catch (InvalidBeaconException e) {
                    // If this IBeacon parse also throws, the exception propagates to the caller.
                    beacon = new IBeacon(data, company, manufacturerDataBuffer, rssi, timestamp, platform, options);
                }
            }
            else if (company == BT_MOTOROLA_COMPANY_ID) {
                beacon = new MotorolaBeacon(data, company, manufacturerDataBuffer, rssi, timestamp, platform, options);
            }
            else {
                throw new Beacon.InvalidBeaconException(INVALID_FORMAT);
            }
        }
        else {
            beacon = new IBeacon(data, company, manufacturerDataBuffer, rssi, timestamp, platform, options);
        }
        return beacon;
    }

    // Construct a beacon from a beacon's data record (boxed types)
    //
    protected static Beacon fromRecord(Byte[] data, Integer rssi, Double timestamp, 
                                       Platform platform, Options options) 
               throws Beacon.InvalidBeaconException 
    {
        return fromRecord(Util.toPrimitive(data), rssi.intValue(), timestamp.doubleValue(), platform, options);
    }
    
    // Walk the GAP records, collecting service uuids and returning the manufacturer data
    //
    private static ByteBuffer getManufactererDataAndServices(byte[] data, ArrayList<Integer> serviceUUIDs) 
            throws InvalidBeaconException 
    {
        // Each GAP record is a length byte followed by that many bytes, the first of which is the
        // type, so a length of 0 ends the walk early.
        ByteBuffer buf = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
        int offset = 0;
        int length = 0;
        while (buf.hasRemaining()) {
            int recordLength = buf.get() & 0xFF;
            if (recordLength == 0) {
                break;
            }
            // A record claiming more bytes than remain means a truncated or malformed
            // advertisement; rejecting it here keeps the later reads from underflowing.
            if (recordLength > buf.remaining()) {
                throw new InvalidBeaconException(INVALID_FORMAT);
            }
            int recordType = buf.get() & 0xFF;
            switch (recordType) {
            case GAP_ADTYPE_16BIT_MORE:
            case GAP_ADTYPE_16BIT_COMPLETE:
                // The remaining length covers only the 16-bit UUIDs, read two bytes at a time
                // little-endian; a record length of 5 gives two UUIDs with 0 bytes left over.
                recordLength -= 1; // account for type
                while (recordLength >= 2) {
                    int uuid = buf.getShort() & 0xFFFF;
                    recordLength -= 2;
                    serviceUUIDs.add(uuid);
                }
                // A single leftover byte cannot form a UUID, but it is still consumed so the next
                // record starts at the right position.
                if (recordLength == 1) {
                    int lsb = buf.get() & 0xFF;
                    Logger.d3(TAG, "discarding odd service byte %d", lsb);
                }
                break;
            case GAP_ADTYPE_MANUFACTURER_SPECIFIC:
                // Only the offset and length are kept, so if several manufacturer records appear,
                // the last one wins.
                offset = buf.position();
                length = recordLength - 1; // account for type
                
                // skip to make the next record read from the right position
                ((Buffer) buf).position(buf.position() + recordLength - 1);
                break;
            default:
                // skip the bytes we don't need
                ((Buffer) buf).position(buf.position() + recordLength - 1);
                break;
            }
        }
        // With no manufacturer record found, length stays 0 and the advertisement is rejected.
        if (length == 0) {
            throw new InvalidBeaconException(INVALID_FORMAT);
        }
        
        // return rest
        return ByteBuffer.wrap(data, offset, length);
    }
    
    // 
    // iBeacon
    // 
    protected static class IBeacon extends Beacon {
        protected static String DATA_IBEACON = "0215000000000000000000000000000000000000000000";
        protected static String MASK_IBEACON = "FFFF000000000000000000000000000000000000000000";
        protected static String DATA_IBEACON_PLUS = "00000000000000000000000000000000000000000000";
        protected static String MASK_IBEACON_PLUS = "00000000000000000000000000000000000000000000";
        
        private UUID mUUID;
        private int mMajor;
        private int mMinor;
        private int mBattery;
        private boolean mBatteryPushed;
        
        // Create new IBeacon record, throwing InvalidBeaconException on error
        //
        public IBeacon(byte[] data, int company, ByteBuffer buf, int rssi, double timestamp, 
                       Platform platform, Options options) 
                   throws InvalidBeaconException
        {
            super(company, data, rssi, timestamp, platform, options);        

            if (company == BT_APPLE_COMPANY_ID) {
                // service encodded in manufacturer info record, we need two bytes
                if (buf.remaining() < 2) {
                    throw new InvalidBeaconException(INVALID_FORMAT);
                }
                // get ibeacon id, must be 0x02
                int value = buf.get() & 0xFF;
                if (APPLE_IBEACON_ID != value) {
                    throw new InvalidBeaconException(INVALID_FORMAT);
                }
                // discard length, we know we've got at least one byte now
                buf.get();
            }
            
            // length should now be either 22 bytes or 21 bytes, read as BE
            if (buf.remaining() != 21 && buf.remaining() != 22) {
                throw new InvalidBeaconException(INVALID_FORMAT);
            }
            // These fields are big-endian, unlike the little-endian GAP framing.
            buf.order(ByteOrder.BIG_ENDIAN);
            
            // this will never throw a BufferUnderflowException since the length of the buffer
            // was checked before attempting to pull data from it
            UUID uuid = new UUID(buf.getLong(), buf.getLong());
            
            mUUID = uuid;
            mMajor = buf.getShort() & 0xFFFF;
            mMinor = buf.getShort() & 0xFFFF;
            
            // skip power value
            buf.get(); 
            
            // get battery level if present
            mBattery = buf.hasRemaining() ? (buf.get() & 0xFF) : INVALID_RANGE;
        }
        
        // Return beacon's UUID
        public UUID getUUID() {
            return mUUID;
        }

        // Return beacon's major
        public int getMajor() {
            return mMajor;
        }

        // Return beacon's minor
        public int getMinor() {
            return mMinor;
        }
        
        // Return beacon's battery level
        public int getBattery() {
            return mBattery;
        }
        
        // Return beacon's tx power
        @Override
        public int getPower() {
            return 0;
        }
        
        // Match over UUID, major, minor
        @Override
        public boolean match(Beacon newBeacon) {
            boolean doMerge = false;
            if (newBeacon instanceof IBeacon) {
                IBeacon b = (IBeacon)newBeacon;
                if (b.mUUID != null && b.mUUID.equals(mUUID)) {
                    doMerge = (b.mMajor == mMajor && b.mMinor == mMinor);
                }
            }
            return doMerge;
        }
        
        // merge new beacon (previously created)
        @Override
        public void merge(Beacon newBeacon) {
            if (newBeacon instanceof IBeacon) {
                IBeacon b = (IBeacon)newBeacon;
                // merge ping history
                BeaconPing ping = b.lastRawPing();
                if (ping != null) {
                    addPing(ping.pathloss, ping.timestamp);
                }
                // only take over the record when it carries a battery level
                if (b.mBattery != INVALID_RANGE) {
                    mData = b.mData;
                    mUUID = b.mUUID;
                    mMajor = b.mMajor;
                    mMinor = b.mMinor;
                    mBattery = b.mBattery;

                    // if ok, and battery level has arrived, push only once
                    if (mStatus != BeaconStatus.INVALID) {
                        // The push happens at most once per beacon, and the flag is cleared when
                        // the platform reports an error so a later merge can retry.
                        if (!mBatteryPushed) {
                            mBatteryPushed = true;
                            mPlatform.beacon(getRequestParams(), new Platform.OnJSONCompletionListener() {
                                @Override 
                                public void onComplete(JSONObject response) {
                                    int code = Platform.errorCode(response);
                                    if (code != 0) {
                                        mBatteryPushed = false;
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
        
        // Parameters that should be set when pushing pathloss values or leave the placement
        //
        @Override
        public JSONObject getRequestParams() {
            return new JSONObject()
                .put("uuid", mUUID.toString())
                .put("major", mMajor)
                .put("minor", mMinor)
                .put("battery", mBattery);
        }

        // Parameters handy for debugging purposes
        //
        @Override
        public String getDebugLabels() {
            return String.format(Locale.US, "(%d|%s.%d.%d|%s|%s|%s)",
                    hashCode(), mUUID.toString(), mMajor, mMinor, getSerial(), mIdentifier,
                    mPlacement != null ? mPlacement.getName() : "");
        }
    }
    
    // 
    // Motorola Beacon
    // 
    protected static class MotorolaBeacon extends Beacon {
        private String mAddr;
        private int mBattery;
        private int mPower;
        
        // Create new MotorolaBeacon record, throwing InvalidBeaconException on error
        //
        public MotorolaBeacon(byte[] data, int company, ByteBuffer buf, int rssi, double timestamp, 
                       Platform platform, Options options) 
                   throws InvalidBeaconException
        {
            super(company, data, rssi, timestamp, platform, options);
            
            // require 5 bytes
            if (buf.remaining() != 5) {
                throw new InvalidBeaconException(INVALID_FORMAT);
            }
            
            // get data
            buf.order(ByteOrder.LITTLE_ENDIAN);
            byte[] addr = new byte[3];
            buf.get(addr);
            mAddr = Util.byteArrayToHexString(addr);
            mBattery = buf.get() & 0xFF;
            // The byte is signed, so the power can be negative.
            mPower = buf.get(); // signed
        }
        
        // Return beacon's battery level
        public int getBattery() {
            return mBattery;
        }
        
        // Return beacon's tx power
        @Override
        public int getPower() {
            return 0;
        }
        
        // Return beacon's address
        public String getAddr() {
            return mAddr;
        }

        // Match over identifier or address
        @Override
        public boolean match(Beacon newBeacon) {
            boolean doMerge = false;
            if (newBeacon instanceof MotorolaBeacon) {
                MotorolaBeacon b = (MotorolaBeacon)newBeacon;
                // Beacons match on an equal identifier, or on the same 3-byte address even when
                // unresolved.
                doMerge = ((b.mIdentifier != null && b.mIdentifier.equals(mIdentifier)) || b.mAddr.equals(mAddr));
            }
            return doMerge;
        }
        
        // merge new beacon (previously created)
        @Override
        public void merge(Beacon newBeacon) {
            if (newBeacon instanceof MotorolaBeacon) {
                MotorolaBeacon b = (MotorolaBeacon)newBeacon;
                mData = b.mData;
                mAddr = b.mAddr;
                mBattery = b.mBattery;
                mPower = b.mPower;

                // merge ping history
                BeaconPing ping = b.lastRawPing();
                if (ping != null) {
                    addPing(ping.pathloss, ping.timestamp);
                }
            }
        }

        // Parameters handy for debugging purposes
        //
        @Override
        public String getDebugLabels() {
            return String.format(Locale.US, "(%d|%s|%s|%s|%s)",
                    hashCode(), mAddr, getSerial(), mIdentifier,
                    mPlacement != null ? mPlacement.getName() : "");
        }

        // Parameters that should be set when pushing pathloss values or leave the placement
        //
        @Override
        public JSONObject getRequestParams() {
            return new JSONObject()
                .put("vendor", mCompany)
                .put("tag", mAddr)
                .put("battery", mBattery)
                .put("power", mPower)
                .put("tap_only", mTap);
        }
    }
    
    // 
    // Generic SecureCast Beacon
    // 
    protected static class SecureCastBeacon extends Beacon {
        private String mPayload;
        private int mKey;
        private int mLID;
        private int mPower;
        
        // Create new SecureCastBeacon record, throwing InvalidBeaconException on error
        //
        public SecureCastBeacon(byte[] data, int company, ByteBuffer buf, int rssi, double timestamp, 
                       Platform platform, Options options) 
                   throws InvalidBeaconException
        {
            super(company, data, rssi, timestamp, platform, options);        
            
            // length should now that of 20 bytes, LE
            if (buf.remaining() != 20) {
                throw new InvalidBeaconException(INVALID_FORMAT);
            }
            
            // get data
            buf.order(ByteOrder.LITTLE_ENDIAN);
            mKey = buf.getShort() & 0xFFFF;
            mLID = buf.getShort() & 0xFFFF;
            // The low two bits of the LID select the transmit power; for example, an LID ending in
            // binary 01 gives -6.
            mPower = TX_POWERS[mLID & 0x03];
            // The first ping was added before the power was known, so it is added again with it.
            mPings.clear();
            addPing(mPower - rssi, timestamp);
            // The payload is encoded as Base64 directly from the original record, starting at the
            // buffer's current absolute position, which is valid because the buffer wraps that
            // same array.
            mPayload = Base64.encodeToString(data, buf.position(), 16, Base64.NO_WRAP);
        }
        
        // Return beacon's key
        public int getKey() {
            return mKey;
        }
        
        // Return beacon's lid
        public int getLID() {
            return mLID;
        }
        
        // Return beacon's payload
        public String getPayload() {
            return mPayload;
        }
        
        // Return beacon's tx power
        @Override
        public int getPower() {
            return mPower;
        }
        
        // Parameters handy for debugging purposes
        //
        @Override
        public String getDebugLabels() {
            return String.format(Locale.US, "(%d|%s|%s|%s)",
                    hashCode(),  getSerial(), mIdentifier,
                    mPlacement != null ? mPlacement.getName() : "");
        }

        // Parameters that should be set when pushing pathloss values or leave the placement
        //
        @Override
        public JSONObject getRequestParams() {
            return new JSONObject()
                .put("vendor", mCompany)
                .put("key", mKey)
                .put("payload", mPayload)
                .put("tap_only", mTap)
                .put("lid", mLID);
        }

        // merge new beacon (previously created)
        @Override
        public void merge(Beacon newBeacon) {
            if (newBeacon instanceof SecureCastBeacon) {
                SecureCastBeacon b = (SecureCastBeacon)newBeacon;
                mData = b.mData;
                mKey = b.mKey;
                mLID = b.mLID;
                mPower = b.mPower;
                mPayload = b.mPayload;
                
                // merge ping history
                BeaconPing ping = b.lastRawPing();
                if (ping != null) {
                    addPing(ping.pathloss, ping.timestamp);
                }
            }
        }

        // Match on identifier or lid
        @Override
        public boolean match(Beacon newBeacon) {
            boolean doMerge = false;
            if (newBeacon instanceof SecureCastBeacon) {
                SecureCastBeacon b = (SecureCastBeacon)newBeacon;
                // Any two SecureCast beacons with the same LID match, even when neither is
                // resolved.
                doMerge = ((b.mIdentifier != null && b.mIdentifier.equals(mIdentifier)) || b.mLID == mLID);
            }
            return doMerge;
        }
    }

    protected static class InvalidBeaconException extends Exception {
        public InvalidBeaconException(String reason) {
            super(reason);
        }
    }

}
