/*
 * Defines a Binder IPC contract for applying audio effects to an audio session on behalf of a
 * named package. A Stub decodes incoming calls on the serving side and a Proxy encodes them on the
 * calling side. A client turns an IBinder into this interface through Stub.asInterface, and each
 * Proxy method writes the interface token and its arguments into a Parcel, then sends it under a
 * numbered transaction code. Stub.onTransact checks the token, reads the arguments in the same
 * order, calls the concrete implementation, and writes a no-exception marker followed by the
 * result. Booleans travel as 1/0 ints, and Parcelable results travel as a presence flag plus the
 * object body.
 */
package com.almero.app.musicfx.audiofx;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public interface IAudioEffectManageService extends IInterface {
	
	/**
	 * Each effect setter takes the caller's package name and the target audio session ID, and
	 * returns the boolean the serving side reports; fOnOff travels as 1 or 0.
	 */
	boolean setEqualizer(String szPackageName, int audioSessionID, int presetNum, int[] bandLevel, boolean fOnOff) throws RemoteException;	
	/**
	 * Same argument layout as setEqualizer, without the trailing on/off flag.
	 */
	boolean setEqualizerPreview(String szPackageName, int audioSessionID, int presetNum, int[] bandLevel) throws RemoteException;
	
	boolean setVirtualizer(String szPackageName, int audioSessionID, int strength, boolean fOnOff, int virtualizerType) throws RemoteException;	
	boolean setBassBoost(String szPackageName, int audioSessionID, int strength, boolean fOnOff) throws RemoteException;
	
	boolean setPresetReverb(String szPackageName, int audioSessionID, int presetNum, boolean fOnOff) throws RemoteException;
	
	boolean setTrebleEnhance(String szPackageName, int audioSessionID, int strength, boolean fOnOff) throws RemoteException;
	boolean setLoudnessMaximizer(String szPackageName, int audioSessionID, int strength, boolean fOnOff) throws RemoteException;
	
	/**
	 * Unlike the setters it takes no package name, only the session and a flag encoded as 1 or 0.
	 */
	boolean releaseEffectDirectly(int audioSessionID, boolean onoff) throws RemoteException;
	/**
	 * A null result survives the round trip as null, because Parcel's int array encoding writes a
	 * negative length for it.
	 */
	int[] getEqualizerBands(int audioSessionID) throws RemoteException;
	
	boolean isHeadsetConnected() throws RemoteException;
	
	/**
	 * May return null; the reply then carries only a zero presence flag and the Proxy hands back
	 * null.
	 */
	SettingParcel getEffectSettingParcel(String szPackageName) throws RemoteException;
	
	/**
	 * Takes no session or package; the result may be null, and across processes the caller
	 * receives a freshly read EQInfoParcel.
	 */
	EQInfoParcel getEqualizerInfo() throws RemoteException;
	
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements IAudioEffectManageService {
        /**
         * Both sides write and check this exact string as the interface token. Changing it on one
         * side only makes enforceInterface reject every call from the other.
         */
        private static final String DESCRIPTOR = "com.almero.app.musicfx.audiofx.IAudioEffectManageService";
        
        /** Construct the stub at attach it to the interface. */
        public Stub()
        {
            // Registers this object under DESCRIPTOR so queryLocalInterface in asInterface finds
            // it when caller and service share a process.
            attachInterface(this, DESCRIPTOR);
        }
        
        /**
         * These codes are what actually route a call: offsets from FIRST_CALL_TRANSACTION that the
         * Proxy and Stub must agree on. Inserting a method in the middle shifts every later code
         * and misroutes clients built with the old numbering.
         */
        static final int TRANSACTION_setEqualizer = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_setEqualizerPreview = IBinder.FIRST_CALL_TRANSACTION + 1;
        
        static final int TRANSACTION_setVirtualizer = IBinder.FIRST_CALL_TRANSACTION + 2;
        
        static final int TRANSACTION_setBassBoost  = IBinder.FIRST_CALL_TRANSACTION + 3;
        
        static final int TRANSACTION_setPresetReverb  = IBinder.FIRST_CALL_TRANSACTION + 4;
        
        static final int TRANSACTION_setTrebleEnhance = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_setLoudnessMaximizer = IBinder.FIRST_CALL_TRANSACTION + 6;
        
        static final int TRANSACTION_releaseEffectDirectly = IBinder.FIRST_CALL_TRANSACTION + 7;
        static final int TRANSACTION_getEqualizerBands = IBinder.FIRST_CALL_TRANSACTION + 8;
        
        static final int TRANSACTION_isHeadsetConnected = IBinder.FIRST_CALL_TRANSACTION + 9;
        
        static final int TRANSACTION_getEffectSettingParcel = IBinder.FIRST_CALL_TRANSACTION + 10;
        static final int TRANSACTION_getEqualizerInfo = IBinder.FIRST_CALL_TRANSACTION + 11;
        
        /** Returns the local implementation if present, otherwise a proxy to the remote binder. */
        public static IAudioEffectManageService asInterface(IBinder obj) {
        	
            // A null binder yields null rather than a Proxy around nothing.
            if ((obj == null)) {
                return null;
            }
            
            // Same-process callers get the Stub itself back, so their calls skip marshalling and
            // arrays are passed by reference.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            
            if (((iin != null)) && ((iin instanceof IAudioEffectManageService))) {
                return ((IAudioEffectManageService) iin);
            }
            
            // Cross-process callers get a Proxy that marshals each call through the binder.
            return new Proxy(obj);
        }
        
        public IBinder asBinder() {
            return this;
        }
        
        /**
         * Dispatches on the transaction code; each handled case writes its reply and returns true,
         * and any other code falls through to Binder's own handling.
         */
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        	
        	boolean _result = false;
        	
            switch (code) {
	            // Answers the framework's descriptor query with DESCRIPTOR.
	            case INTERFACE_TRANSACTION: {
	                reply.writeString(DESCRIPTOR);
	                return true;
	            }
	            
	            case TRANSACTION_setEqualizer: {
	                // Throws if the caller's interface token differs from DESCRIPTOR, so a Proxy
	                // of another interface cannot reach this implementation.
	                data.enforceInterface(DESCRIPTOR);
	                
	                String szPackageName = data.readString();
	                int nSessionID = data.readInt();
	                int nPresetNum = data.readInt();
	                int[] bandLevel = data.createIntArray();
	                // Any non-zero int counts as true, matching the Proxy's 1/0 encoding.
	                boolean fOnOff = (0 != data.readInt()) ? true : false;
	                
	                _result = setEqualizer(szPackageName, nSessionID, nPresetNum, bandLevel, fOnOff);
	                // The no-exception marker must come before the result, because the Proxy calls
	                // readException before it reads the result int.
	                reply.writeNoException();
	                reply.writeInt(_result ? 1 : 0);
	                return true;
	            }
	            case TRANSACTION_setEqualizerPreview: {        	
	                data.enforceInterface(DESCRIPTOR);
	                
	                String szPackageName = data.readString();
 	                int nSessionID = data.readInt();
	                int nPresetNum = data.readInt();
	                int[] bandLevel = data.createIntArray();
	                
	                _result = setEqualizerPreview(szPackageName, nSessionID, nPresetNum, bandLevel);
	                reply.writeNoException();
	                reply.writeInt(_result ? 1 : 0);
	                return true;
	            }
	            case TRANSACTION_setVirtualizer: {
	            	
	                data.enforceInterface(DESCRIPTOR);
	                
	                String szPackageName = data.readString();
	                int nSessionID = data.readInt();
	                int nStrength = data.readInt();
	                // The flag is read before the type, the same order the Proxy's setVirtualizer
	                // writes them.
	                boolean fOnOff = (0 != data.readInt()) ? true : false;	                
	                // The fifth argument is forwarded as the virtualizer type.
	                int nType = data.readInt();
	                
	                _result = setVirtualizer(szPackageName, nSessionID, nStrength, fOnOff, nType);
	                reply.writeNoException();
	                reply.writeInt(_result ? 1 : 0);
	                return true;
	            }
	            case TRANSACTION_setBassBoost: {
	            	
	                data.enforceInterface(DESCRIPTOR);
	                
	                String szPackageName = data.readString();
	                int nSessionID = data.readInt();
	                int nStrength = data.readInt();
	                boolean fOnOff = (0 != data.readInt()) ? true : false;	                
	                
	                _result = setBassBoost(szPackageName, nSessionID, nStrength, fOnOff);
	                reply.writeNoException();
	                reply.writeInt(_result ? 1 : 0);
	                return true;
	            }
	            case TRANSACTION_setPresetReverb: {
	            	
	                data.enforceInterface(DESCRIPTOR);
	                
	                String szPackageName = data.readString();
	                int nSessionID = data.readInt();
	                int nPresetNum = data.readInt();
	                boolean fOnOff = (0 != data.readInt()) ? true : false;	                
	                
	                _result = setPresetReverb(szPackageName, nSessionID, nPresetNum, fOnOff);
	                reply.writeNoException();
	                reply.writeInt(_result ? 1 : 0);
	                return true;
	            }
	            case TRANSACTION_setTrebleEnhance: {
	            	
	                data.enforceInterface(DESCRIPTOR);
	                
	                String szPackageName = data.readString();
	                int nSessionID = data.readInt();
	                int nStrength = data.readInt();
	                boolean fOnOff = (0 != data.readInt()) ? true : false;	                
	                
	                _result = setTrebleEnhance(szPackageName, nSessionID, nStrength, fOnOff);
	                reply.writeNoException();
	                reply.writeInt(_result ? 1 : 0);
	                return true;
	            }
	            case TRANSACTION_setLoudnessMaximizer: {
	            	
	                data.enforceInterface(DESCRIPTOR);
	                
	                String szPackageName = data.readString();
	                int nSessionID = data.readInt();
	                int nStrength = data.readInt();
	                boolean fOnOff = (0 != data.readInt()) ? true : false;	                
	                
	                _result = setLoudnessMaximizer(szPackageName, nSessionID, nStrength, fOnOff);
	                reply.writeNoException();
	                reply.writeInt(_result ? 1 : 0);
	                return true;
	            }
	            case TRANSACTION_releaseEffectDirectly: {
	            	
	                data.enforceInterface(DESCRIPTOR);
	                
	                // No package name is read here; the payload is just the session ID, then the
	                // flag.
	                int nSessionID = data.readInt();	                
	                boolean onoff = (0 != data.readInt()) ? true : false;	                
	                
	                _result = releaseEffectDirectly(nSessionID, onoff);
	                reply.writeNoException();
	                reply.writeInt(_result ? 1 : 0);
	                return true;
	            }
	            case TRANSACTION_getEqualizerBands: {
	            	
	                data.enforceInterface(DESCRIPTOR);
	                
	                int nSession = data.readInt();
	                
	                int[] _nBandLevel = getEqualizerBands(nSession); 
	                reply.writeNoException();
	                // The array is written with no presence flag, because Parcel's int array
	                // encoding already represents null.
	                reply.writeIntArray(_nBandLevel);
	                return true;
	            }
	            
	            case TRANSACTION_isHeadsetConnected: {
	            	
	                data.enforceInterface(DESCRIPTOR);
	                
	                _result = isHeadsetConnected();
	                reply.writeNoException();
	                reply.writeInt(_result ? 1 : 0);
	                return true;
	            }
	            
	            case TRANSACTION_getEffectSettingParcel: {
	            	data.enforceInterface(DESCRIPTOR);
	            	
	            	String pkgName = data.readString();
	            	
	            	SettingParcel result = getEffectSettingParcel(pkgName);
	            	reply.writeNoException();
	            	// A presence flag comes first: 1 followed by the object's fields, or 0 alone,
	            	// which Proxy.getEffectSettingParcel reads back as null.
	            	if(result != null) {
	            		reply.writeInt(1);
	            		result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	            	} else {
	            		reply.writeInt(0);
	            	}
	            	return true;
	            }
	            case TRANSACTION_getEqualizerInfo: {
	            	data.enforceInterface(DESCRIPTOR);
	            	
	            	EQInfoParcel result = getEqualizerInfo();
	            	reply.writeNoException();
	            	if(result != null) {
	            		reply.writeInt(1);
	            		// EQInfoParcel ignores the flags argument and writes its fields in the
	            		// order its readFromParcel expects on the Proxy side.
	            		result.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
	            	} else {
	            		reply.writeInt(0);
	            	}
	            	return true;
	            }
            }
            
            // Codes not handled above, including other framework transaction codes, go to Binder's
            // own onTransact.
            return super.onTransact(code, data, reply, flags);
        }
        
        /**
         * Client-side implementation wrapping the remote binder. Each method obtains two parcels,
         * writes the token and arguments, transacts, reads the reply, and recycles both parcels in
         * finally.
         */
        private static class Proxy implements IAudioEffectManageService {
            private IBinder mRemote;
            
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            
            /**
             * Hands out the wrapped remote binder rather than this wrapper.
             */
            public IBinder asBinder() {
                return mRemote;
            }
            
            public String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
            
            public boolean setEqualizer(String szPackageName, int nSessionID, int nPresetNum, int[] bandLevel, boolean fOnOff) throws RemoteException {
            	
            	boolean 	rtnValue = false;
            	// Both parcels come from a pool through obtain, and recycle in the finally block
            	// returns them even when transact or readException throws.
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    // The write order here (token, package, session, preset, band levels,
                    // on/off) must match the read order in the setEqualizer case of onTransact.
                    _data.writeInterfaceToken(DESCRIPTOR);                    
                    _data.writeString(szPackageName);
                    _data.writeInt(nSessionID);
                    _data.writeInt(nPresetNum);
                    _data.writeIntArray(bandLevel);
                    _data.writeInt((fOnOff)? 1 : 0);
                    // Flags 0 makes this a two-way call: the thread blocks until the Stub has
                    // written its reply.
                    mRemote.transact(Stub.TRANSACTION_setEqualizer, _data, _reply, 0);
                    
                    // Rethrows any exception the Stub side recorded in the reply; otherwise the
                    // result int follows.
                    _reply.readException();
                    // A non-zero reply int becomes true.
                    rtnValue = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle(); 
                }
                
                return rtnValue;
            }
            
            /**
             * Same payload as setEqualizer but without the trailing on/off int, matching the
             * setEqualizerPreview case in onTransact.
             */
            public boolean setEqualizerPreview(String szPackageName, int nSessionID, int nPresetNum, int[] bandLevel) throws RemoteException {
            	
            	boolean 	rtnValue = false;
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);                    
                    _data.writeString(szPackageName);
                    _data.writeInt(nSessionID);
                    _data.writeInt(nPresetNum);
                    _data.writeIntArray(bandLevel);
                    mRemote.transact(Stub.TRANSACTION_setEqualizerPreview, _data, _reply, 0);
                    
                    _reply.readException();
                    rtnValue = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle(); 
                }
                
                return rtnValue;
            }
            
            public boolean setVirtualizer(String szPackageName, int nSessionID, int nStrength, boolean fOnOff, int nType) throws RemoteException {
            	
            	boolean 	rtnValue = false;
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);                    
                    _data.writeString(szPackageName);
                    _data.writeInt(nSessionID);
                    _data.writeInt(nStrength);
                    _data.writeInt((fOnOff)? 1 : 0);
                    // The type is written last, which is where the Stub's setVirtualizer case
                    // reads it.
                    _data.writeInt(nType);
                    mRemote.transact(Stub.TRANSACTION_setVirtualizer, _data, _reply, 0);
                    
                    _reply.readException();
                    rtnValue = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle(); 
                }
                
                return rtnValue;
            }
            public boolean setBassBoost(String szPackageName, int nSessionID, int nStrength, boolean fOnOff) throws RemoteException {
            	
            	boolean 	rtnValue = false;
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);                    
                    _data.writeString(szPackageName);
                    _data.writeInt(nSessionID);
                    _data.writeInt(nStrength);
                    _data.writeInt((fOnOff)? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setBassBoost, _data, _reply, 0);
                    
                    _reply.readException();
                    rtnValue = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle(); 
                }
                
                return rtnValue;
            }
            public boolean setPresetReverb(String szPackageName, int nSessionID, int nPresetNum, boolean fOnOff) throws RemoteException {
            	
            	boolean 	rtnValue = false;
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);                    
                    _data.writeString(szPackageName);
                    _data.writeInt(nSessionID);
                    _data.writeInt(nPresetNum);
                    _data.writeInt((fOnOff)? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setPresetReverb, _data, _reply, 0);
                    
                    _reply.readException();
                    rtnValue = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle(); 
                }
                
                return rtnValue;
            }

            public boolean setTrebleEnhance(String szPackageName, int nSessionID, int nStrength, boolean fOnOff) throws RemoteException {            	
            	boolean 	rtnValue = false;
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);                    
                    _data.writeString(szPackageName);
                    _data.writeInt(nSessionID);
                    _data.writeInt(nStrength);
                    _data.writeInt((fOnOff)? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setTrebleEnhance, _data, _reply, 0);
                    
                    _reply.readException();
                    rtnValue = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle(); 
                }
                
                return rtnValue;
            }
            public boolean setLoudnessMaximizer(String szPackageName, int nSessionID, int nStrength, boolean fOnOff) throws RemoteException {
            	
            	boolean 	rtnValue = false;
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);                    
                    _data.writeString(szPackageName);
                    _data.writeInt(nSessionID);
                    _data.writeInt(nStrength);
                    _data.writeInt((fOnOff)? 1 : 0);
                    mRemote.transact(Stub.TRANSACTION_setLoudnessMaximizer, _data, _reply, 0);
                    
                    _reply.readException();
                    rtnValue = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle(); 
                }
                
                return rtnValue;
            }
            
            /**
             * Sends only the session and the flag, in the order the releaseEffectDirectly case
             * reads them.
             */
            public boolean releaseEffectDirectly(int nSessionID, boolean onoff) throws RemoteException {
            	
            	boolean 	rtnValue = false;
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);                    
                    _data.writeInt(nSessionID);
                    _data.writeInt(onoff?1:0);
                    mRemote.transact(Stub.TRANSACTION_releaseEffectDirectly, _data, _reply, 0);
                    
                    _reply.readException();
                    rtnValue = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle(); 
                }
                
                return rtnValue;
            }
            
            /**
             * Returns whatever array the Stub wrote, including null.
             */
            public int[]  getEqualizerBands(int nSessionID) throws RemoteException {
            	
            	int[] 	 rtnValue = null;
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);                    
                    _data.writeInt(nSessionID);
                    mRemote.transact(Stub.TRANSACTION_getEqualizerBands, _data, _reply, 0);
                    
                    _reply.readException();
                    // createIntArray reads a length and then that many ints, and returns null for
                    // a negative length.
                    rtnValue =  _reply.createIntArray();
                } finally {
                    _reply.recycle();
                    _data.recycle(); 
                }
                
                return rtnValue;
            }
            
            /**
             * Sends only the interface token; the reply is a single 1/0 int.
             */
            public boolean isHeadsetConnected() throws RemoteException {
            	
            	boolean 	rtnValue = false;
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(DESCRIPTOR); 
                    mRemote.transact(Stub.TRANSACTION_isHeadsetConnected, _data, _reply, 0);
                    
                    _reply.readException();
                    rtnValue = (0 != _reply.readInt()) ? true : false;
                } finally {
                    _reply.recycle();
                    _data.recycle(); 
                }
                
                return rtnValue;
            }
            
            public SettingParcel getEffectSettingParcel(String pkgName) throws RemoteException {
            	
            	SettingParcel rtnValue = null;
            	
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(DESCRIPTOR); 
                    _data.writeString(pkgName);
                    mRemote.transact(Stub.TRANSACTION_getEffectSettingParcel, _data, _reply, 0);
                    
                    _reply.readException();
                    // A zero presence flag means the service returned null, so rtnValue stays
                    // null.
                    if(0 != _reply.readInt()) {
                    	// SettingParcel.CREATOR reads the body the Stub wrote with writeToParcel,
                    	// so the two must use the same field order.
                    	rtnValue = SettingParcel.CREATOR.createFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle(); 
                }
                
                return rtnValue;
            }
            
            public EQInfoParcel getEqualizerInfo() throws RemoteException {
            	
            	EQInfoParcel rtnValue = null;
            	
            	Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);                    
                    
                    mRemote.transact(Stub.TRANSACTION_getEqualizerInfo, _data, _reply, 0);
                    
                    _reply.readException();
                    if(0 != _reply.readInt()) {
                    	// CREATOR builds the object through EQInfoParcel's private constructor. It
                    	// reads band count, band level range, center frequencies, preset count and
                    	// preset names in the order the Stub wrote them.
                    	rtnValue = EQInfoParcel.CREATOR.createFromParcel(_reply);
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle(); 
                }
                
                return rtnValue;
            }
        }
    }
}
