/*
 * Manages BLE beacon scanning and configuration through a lazily created singleton. getInstance
 * stores the context, creates the shared device list and starts location updates. startService
 * binds UartService, whose instance arrives later in the ServiceConnection callback and backs
 * connect, the listener setters, reads and the write methods. Each scan result goes through
 * addDevice, which refreshes or admits an entry in deviceList, tags it with an estimated distance,
 * the latest coordinates and a UUID taken from the raw scan record, and reports to the
 * YlwlManagerListener. unbindService tears down the binding, the location updates and the
 * singleton.
 */
package com.dorlarix.beacon.kit.manager;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.dorlarix.beacon.kit.data.BluetoothDeviceAndRssi;
import com.dorlarix.beacon.kit.service.UartService;
import com.dorlarix.beacon.kit.tools.Base64Tool;
import com.dorlarix.beacon.kit.tools.Tools;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class YlwlManager {
	
	public String TAG="tag";
	/**
	 * Beacons admitted by addDevice, in order of first admission; created once per singleton
	 * lifetime in getInstance and passed as a whole to onUpdateBeacon.
	 */
	private static ArrayList<BluetoothDeviceAndRssi> deviceList ;
	private YlwlManager() {
	}

	private static YlwlManager single = null;
	private   static Context context=null;
	/**
	 * Receives every scan callback; addDevice calls it without a null check, so it must be set
	 * before scanning starts.
	 */
	private YlwlManagerListener listener;
	private CharacteristicListener characteristiclistener;
	private   DeviceInformationListener deviceinformationlistener;
	boolean isCloudEnable=false;
	/**
	 * Latest coordinates from the location listener; they stay 0 until a fix or a last known
	 * location arrives, and each beacon copies them when its scan result is processed.
	 */
	private static double latitude=0;
	private static double longitude=0;
	private static LocationListener locationListener;
	/**
	 * Only the first call since class load or since unbindService uses mcontext; later calls
	 * return the existing instance and ignore their argument.
	 */
	public static YlwlManager getInstance(Context mcontext) {
		if (single == null) {
			single = new YlwlManager();
			context = mcontext;
			deviceList=new ArrayList<BluetoothDeviceAndRssi>();
			getlatitude();
		}
		return single;
	}
	/**
	 * Registers locationListener for updates with a 10000 ms minimum interval and a 0 m minimum
	 * distance, and seeds the coordinates from the last known location. With GPS enabled it uses
	 * GPS and also registers the network provider when GPS has no last fix; otherwise it uses the
	 * network provider only.
	 */
	private static void getlatitude(){
		LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE); 
            
	        locationListener = new LocationListener() {  
	  
	            @Override  
	            public void onStatusChanged(String provider, int status, Bundle extras) {  
	  
	            }  
	  
	            @Override  
	            public void onProviderEnabled(String provider) {  
	  
	            }  
	  
	            @Override  
	            public void onProviderDisabled(String provider) {  
	  
	            }  
	  
	            @Override  
	            public void onLocationChanged(Location location) {  
	                // A null location leaves the previous coordinates in place.
	                if (location != null) {  
	                    latitude = location.getLatitude(); // 纬度  
	                    longitude = location.getLongitude(); // 经度  
	                }  
	            }  
	        };  
	  
	  
	  
	        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) { 
	         
	            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,10000, 0,  
	                    locationListener);  
	            Location location = locationManager  
	                    .getLastKnownLocation(LocationManager.GPS_PROVIDER);  
	            if (location != null) {  
	                latitude = location.getLatitude(); // 纬度  
	                longitude = location.getLongitude(); // 经度  
	            } else {  
	                // no GPS fix yet, fall back to the network provider
	                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,10000, 0,  
	                        locationListener);  
	                Location location2 = locationManager  
	                        .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);  
	                if (location2 != null) {  
	                    latitude = location2.getLatitude(); // 纬度  
	                    longitude = location2.getLongitude(); // 经度  
	                }  
	            }  
	        }else{  
	            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,10000, 0,  
	                    locationListener);  
	            Location location = locationManager  
	                    .getLastKnownLocation(LocationManager.NETWORK_PROVIDER);  
	            if (location != null) {  
	                latitude = location.getLatitude(); // 纬度  
	                longitude = location.getLongitude(); // 经度  
	            }  
	        }  
	}
	 
    /**
     * Set only by the service connection callback, so it is null until binding completes and again
     * after a disconnect or unbindService; being static, it is shared across singleton instances.
     */
    public static UartService mService = null;
	private ServiceConnection mServiceConnection = new ServiceConnection() {
	        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
	            // The cast assumes the binder is UartService's local binder; a failed initialize
	            // is only logged, and mService is kept.
	            mService = ((UartService.LocalBinder) rawBinder).getService();
	            Log.d(TAG, "onServiceConnected mService= " + mService);
	            if (!mService.initialize()) {
	                Log.e(TAG, "Unable to initialize Bluetooth");
	                
	            }
	            
	        }

	        public void onServiceDisconnected(ComponentName classname) {
	        		mService = null;
	        }
	    };
	    
	
	/**
	 * Binding is asynchronous, so mService is not available when this returns; methods that use it
	 * directly must wait for onServiceConnected. BIND_AUTO_CREATE creates the service if it is not
	 * running.
	 */
	public void startService()
	 {
		 
		 Intent bindIntent = new Intent(context, UartService.class);
		 
	        context.bindService(bindIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	      
	 }
	public boolean isBluetoothEnabled(){
		  BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		  return mBluetoothAdapter.isEnabled();
	  }
	  /**
	   * This also removes the location listener and clears the singleton, so the next getInstance
	   * builds a new device list and a new location listener.
	   */
	  public void unbindService(){
		  // Order: unbind first, then remove the location updates registered by getlatitude, then
		  // close and stop the service if it is still known.
		  context.unbindService(mServiceConnection);
		  ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(locationListener);
		if(mService!=null){
			 mService.close();
		     mService.stopSelf();}
	        mService= null; 
	        single=null;
	  }
	  /**
	   * Closes the service's connection but keeps the binding, unlike unbindService; does nothing
	   * before the service has connected.
	   */
	  public void close(){
		  if(mService!=null)
			  mService.close();
		
	  }
	  /**
	   * Requires a connected service, since mService is used without a check.
	   */
	  public boolean connect(BluetoothDeviceAndRssi address){
		   
	        return mService.connect(address);
	  }
	  
	  
		public void setYlwlManagerListener(YlwlManagerListener lis){
			listener=lis;
		}
		
		/**
		 * Start and stop pass the same mLeScanCallback instance, which is what lets stopLeScan end
		 * the scan started here. Results reach addDevice, so a YlwlManagerListener should be set
		 * before enabling the scan.
		 */
		public void scanLeDevice(boolean enable) {
			 Log.d(TAG, "scanLeDevice    "+enable);
		        final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		        if (enable) {  
		            mBluetoothAdapter.startLeScan(mLeScanCallback);
		        } else {
		            mBluetoothAdapter.stopLeScan(mLeScanCallback);
		        }
		    }
		
		    /**
		     * The expected rssi at one metre, passed to calculateAccuracy.
		     */
		    private int txPower=-55;
		    /**
		     * Matches devices by hardware address. A known device is refreshed in place and
		     * reported through onNewBeaconDataChang. An unknown one is built from the scan record,
		     * and it is stored and reported through onNewBeacon only when its service data starts
		     * with F0FF and it has a name; other advertisers therefore take this path again on
		     * every result. onUpdateBeacon fires after every result, even when the list did not
		     * change.
		     */
		    private void addDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		        boolean deviceFound = false;
		        for(BluetoothDeviceAndRssi listDev : deviceList) 
		        {
		            if (listDev.getBluetoothdevice().getAddress().equals(device.getAddress())) 
		            {  

		            	try{
							listDev.setRssi(rssi);
		            		listDev.setBluetoothdevice(device);
		            		JSONObject scanRecordobj=Tools.decodeAdvData(scanRecord);
		            		listDev.setServiceData(scanRecordobj.getString("serviceData"));
		            		listDev.setDistance(calculateAccuracy(txPower,rssi)+"");
		            		listDev.setLatitude(latitude);
		            		listDev.setLongitude(longitude);
		            		boolean connectable=true;
		        	    	// An empty service data string marks the beacon as not connectable.
		        	    	if(scanRecordobj.getString("serviceData").equals(""))
		        	    		connectable=false;
		        	    	listDev.setCONN(connectable);
		            		
		        	    	// bytes 9..24 of the scan record hold the 16-byte UUID
		        	    	int[] arr = new int[16];
		        	        StringBuffer sb = new StringBuffer();
		        	         // A scan record shorter than 25 bytes yields fewer than 32 hex
		        	         // characters, which formatUUID then returns without dashes.
		        	         for(int i=9;i<25 && i<scanRecord.length;i++)  { 
		        	           if(scanRecord[i]<0){
		        	            	
		        	               // For a negative byte, toBinaryString gives the 32-bit two's
		        	               // complement and substring(24) keeps the low 8 bits, giving
		        	               // 0..255; for example, byte -1 becomes 11111111, which is 255.
		        	               arr[i-9]=Integer.valueOf((Integer.toBinaryString(scanRecord[i])).substring(24),2); 
		        	           }else
		        	           arr[i-9]=scanRecord[i];
		        	           // Values below 16 get a leading zero so each byte is exactly two
		        	           // hex digits; for example, 10 becomes 0a, which is later uppercased
		        	           // to 0A.
		        	           if(arr[i-9] < 16) { 
		        	          	 String m = "0";
		        	          	m+= Integer.toHexString(arr[i-9]);
		        	        		
		        	        		sb.append(m); 
		        	           }else
		        	           {
		        	        	   String m = Integer.toHexString(arr[i-9]);
		        	        		
		        	        		sb.append(m); 
		        	           }
		        		    }
		        	         listDev.setUuid(formatUUID(sb.toString().trim().toUpperCase()));
		        		 // The refresh and this callback are skipped together if the decoded
		        		 // record lacks serviceData and getString throws.
		        		 listener.onNewBeaconDataChang(listDev);}
		        	    	catch (JSONException e) {
		    					e.printStackTrace();
		    				}
		            	
		                // Marked as found even when the refresh threw, so a known device is never
		                // appended twice.
		                deviceFound = true;
		                break;
		            }
		        }
		           
		        
		        if (!deviceFound) {
		        	// obj collects the raw advertisement fields for the new entry; isConnected is
		        	// always the string false on this path.
		        	JSONObject obj=new JSONObject();
		        	JSONObject scanRecordobj = Tools.decodeAdvData(scanRecord);
					Tools.addProperty(obj, "deviceAddress", device.getAddress());
		        	Tools.addProperty(obj, "deviceName", device.getName());
		        	Tools.addProperty(obj, "isConnected", "false");
		        	Tools.addProperty(obj, "RSSI", rssi);
		        	Tools.addProperty(obj, "advertisementData", scanRecordobj);
		        	Tools.addProperty(obj, "type", "BLE");
		        	
		        	BluetoothDeviceAndRssi bluetoothdeviceandrssi=new BluetoothDeviceAndRssi();
		        	bluetoothdeviceandrssi.setBluetoothdevice(device);
		        	bluetoothdeviceandrssi.setRssi(rssi);
		        	bluetoothdeviceandrssi.setName(device.getName());
		        	bluetoothdeviceandrssi.setObj(obj);
		        	bluetoothdeviceandrssi.setDistance(calculateAccuracy(txPower,rssi)+"");
		        	bluetoothdeviceandrssi.setLatitude(latitude);
		        	bluetoothdeviceandrssi.setLongitude(longitude);
		        	try {
						String advDataStr=scanRecordobj.getString("advData");
						if(advDataStr.length()>=6){
							String advDatas=advDataStr.substring(4,6);
							int  advData=Integer.parseInt(advDatas, 16);
				    		boolean isconn=(advData&0b11)>0;
						}
						boolean connectable=true;
			    		  if(scanRecordobj.getString("serviceData").equals(""))
			        	    		connectable=false;
			    		bluetoothdeviceandrssi.setCONN(connectable);
			    		bluetoothdeviceandrssi.setServiceData( scanRecordobj.getString("serviceData"));
			    	    // bytes 9..24 of the scan record hold the 16-byte UUID
			    	    int[] arr = new int[16];
			            StringBuffer sb = new StringBuffer();
			             for(int i=9;i<25 && i<scanRecord.length;i++)  { 
			               if(scanRecord[i]<0){
			                	
			                   arr[i-9]=Integer.valueOf((Integer.toBinaryString(scanRecord[i])).substring(24),2); 
			               }else
			               arr[i-9]=scanRecord[i];
			               if(arr[i-9] < 16) { 
			              	 String m = "0";
			              	m+= Integer.toHexString(arr[i-9]);
			            		
			            		sb.append(m); 
			               }else
			               {
			            	   String m = Integer.toHexString(arr[i-9]);
			            		
			            		sb.append(m); 
			               }
			    		    }
			    		
			    		  bluetoothdeviceandrssi.setUuid(formatUUID(sb.toString().trim().toUpperCase()));
					} catch (JSONException e) {
						e.printStackTrace();
					}
		        	
		        	// Admission filter: the service data must begin with F0FF and the device must
		        	// report a name.
		        	if(bluetoothdeviceandrssi.getServiceData().startsWith("F0FF")){
		        		if(bluetoothdeviceandrssi.getName()!=null)
		        		{ deviceList.add(bluetoothdeviceandrssi);
		        		listener.onNewBeacon(bluetoothdeviceandrssi);}
		        		}  	
		            }
		        
		        // Called for every scan result, including ones that were filtered out.
		        listener.onUpdateBeacon(deviceList);
		    }
		    
		    /**
		     * Inserts dashes in the 8-4-4-4-12 pattern; for example,
		     * 0123456789ABCDEF0123456789ABCDEF becomes 01234567-89AB-CDEF-0123-456789ABCDEF.
		     * Strings under 32 characters come back as they are.
		     */
		    private String formatUUID(String str) {
		    	if (str.length() < 32) {
		    		return str;
		    	}

		    	return str.substring(0, 8) + '-' + str.substring(8, 12) + '-' + str.substring(12, 16) + '-' + str.substring(16, 20) + '-' + str.substring(20, 32);
		    	
		    }
		    /**
		     * A single long-lived callback instance, so scanLeDevice can stop the same scan it
		     * started.
		     */
		    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
		       
				@Override
				public void onLeScan(BluetoothDevice device, int rssi,
						byte[] scanRecord) {
					addDevice(device, rssi, scanRecord);
				}
		      };
		      /**
		       * Estimates distance from the ratio of measured rssi to the expected rssi at one
		       * metre. Below 1, where the signal is stronger than txPower, it uses ratio^10: rssi
		       * -50 with txPower -55 gives 0.909^10 ≈ 0.386, rounded to 0.39. From 1 upward it
		       * uses the fitted curve: rssi -55 gives 0.89976 + 0.111 = 1.01076, rounded to 1.01.
		       */
		      private double calculateAccuracy(int txPower, int rssi) {
		    	    if (rssi == 0) {
		    	        return -1.0; // if we cannot determine accuracy, return -1.
		    	    }
		    	    // Both values are negative dBm, so the ratio is positive and grows as the
		    	    // signal weakens.
		    	    double ratio = rssi*1.0/txPower;
		    	    if (ratio < 1.0) {
		    	    	
		    	        return  changeTwoDecimal_f(Math.pow(ratio,10));
		    	    }
		    	    else {
		    	        double accuracy =  (0.89976)*Math.pow(ratio,7.7095) + 0.111;    
		    	    	return  changeTwoDecimal_f(accuracy);
		    	    }
		    	} 
		    /**
		     * 把一浮点数四舍五入到小数点后两位。
		     * 例如 0.347--->0.35
		     *
		     * @param floatvar
		     *            浮点数
		     * @return
		     */
		    private double changeTwoDecimal_f(double floatvar) {
		    	// Scales by 100 and rounds half up; for example, 0.3855 becomes round(38.55) = 39,
		    	// then 0.39.
		    	double i = Math.round(floatvar*100);
		    	double f_x = i/100f;  
		    	 String s_x = String.valueOf(f_x);//f_x转换为字符串

		        int pos_decimal = s_x.indexOf('.');
		        if (pos_decimal < 0) {
		            pos_decimal = s_x.length();
		            s_x = s_x + '.';
		        }
		        while (s_x.length() <= pos_decimal + 2) {
		            s_x = s_x + "0";
		        }
		        return Double.parseDouble(s_x);
		    }
		    
		    
		    /**
		     * Also hands the listener to the bound service, so the service must be connected
		     * before this call.
		     */
		    public  void setCharacteristicListener(CharacteristicListener lis){
				characteristiclistener=lis;
				mService.setCharacteristicListener(characteristiclistener);
			}
			
		    /**
		     * Every write method follows one pattern: convert the input with Base64Tool, then pass
		     * the result to the service's write_uuid with the given service and characteristic
		     * indexes. Here the input is taken as hex already and is only converted to Base64.
		     */
		    public void write_uuid(String s,int serviceIndex,int characteristicIndex) {
				String value=Base64Tool.HexToBase64(s);
		    	mService.write_uuid(value, serviceIndex, characteristicIndex);
		    }
		    /**
		     * Two steps: toHex first, then the hex result to Base64.
		     */
		    public void write_majorminor(String s,int serviceIndex,int characteristicIndex) {
		    	String value=Base64Tool.toHex(s);
		    	value=Base64Tool.HexToBase64(value);
		    	mService.write_uuid(value, serviceIndex, characteristicIndex);
	    }	
		    public void write_measured_power(String s,int serviceIndex,int characteristicIndex) {
				 String  value= Base64Tool.toHexMeasuredPower(s);
				 value=Base64Tool.HexToBase64(value);
			     mService.write_uuid(value, serviceIndex, characteristicIndex);
		    }
		    
		    public void write_series_number(String s, int serviceIndex,
					int characteristicIndex) {
				 String  value= Base64Tool.toHex4(s);
				 value=Base64Tool.HexToBase64(value);
			     mService.write_uuid(value, serviceIndex, characteristicIndex);
		}

		
		/**
		 * The name goes from ASCII straight to Base64, with no hex step.
		 */
		public void write_beacon_name(String s, int serviceIndex,
					int characteristicIndex) {
			s=Base64Tool.ASCIIToBase64(s);
			 mService.write_uuid(s, serviceIndex, characteristicIndex);
		}
		
		public void write_transimssionpower(String s, int serviceIndex,
				int characteristicIndex) {
			s= Base64Tool.toHextoUpperCase(s,2);
			 s=Base64Tool.HexToBase64(s);
			 mService.write_uuid(s, serviceIndex, characteristicIndex);
		}
		public void write_BroadCastingInterval(String s, int serviceIndex,
				int characteristicIndex) {
			s=Base64Tool.toHextoUpperCase(s,2);
			s=Base64Tool.HexToBase64(s);
			 mService.write_uuid(s, serviceIndex, characteristicIndex);
			}
		
		public void write_connect_mode(String s, int serviceIndex,
				int characteristicIndex) {
			s=Base64Tool.toHextoUpperCase(s,2);
			s=Base64Tool.HexToBase64(s);
			 mService.write_uuid(s, serviceIndex, characteristicIndex);
		}
		
		
		/**
		 * Same ASCII-to-Base64 path as write_beacon_name, sent to whichever characteristic the
		 * caller names.
		 */
		public void reset_beacon(String s, int serviceIndex,
					int characteristicIndex) {
			s=Base64Tool.ASCIIToBase64(s);
			 mService.write_uuid(s, serviceIndex, characteristicIndex);
		}
		
		public void changpassword(String s, int serviceIndex,
				int characteristicIndex) {
		s=Base64Tool.ASCIIToBase64(s);
		 mService.write_uuid(s, serviceIndex, characteristicIndex);
		}
		
		/**
		 * Delegates to the service with true; requires a connected service.
		 */
		public void readValueSys() {
			 mService.readValueSys(true);
			 }
		
		/**
		 * Like setCharacteristicListener, this forwards to mService, so binding must have
		 * completed.
		 */
		public  void setDeviceInformationListener(DeviceInformationListener mdeviceinformationlistener){
			deviceinformationlistener=mdeviceinformationlistener;
			mService.setDeviceInformationListener(deviceinformationlistener);
		}
		public  void setCloudEnable(boolean b){
			isCloudEnable=b;
		}
}
