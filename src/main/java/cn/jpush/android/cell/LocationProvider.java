package cn.jpush.android.cell;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.telephony.CellLocation;
import android.widget.Toast;

import cn.jpush.android.service.PushService;
import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushSettings;

import java.util.Date;

import org.json.JSONArray;

public abstract class LocationProvider {
	
	private static final String[] KEYS;
	public static int scanIntervalMs = 15000;
	/**
	 * Allow auto-enabling of WiFi
	 */
	public static boolean autoWifi = true;
	/**
	 * Toast debug info in UI
	 */
	static boolean debugToast = false;
	
	int state;
	protected boolean ready;
	Context context;
	ScanHandler handler;
	CellInfoCollector cellCollector;
	WifiScanner wifiCollector;
	JSONArray wifiData;
	public String address;
	boolean locating;
	private JSONArray cellCache;
	int[] lastCells;
	long lastScanTime;
	int retryCount;
	private LocationCache locationCache;
	private String cachedLocation;
	private int failCount;
	private boolean allowWifi = false;
	/**
	 * Once auto-triggered WiFi by this provider
	 */
	boolean wifiTriggered;
	private boolean wifiWasEnabled;
	boolean passive = false;
	private boolean receiverRegistered = false;
	private final Date startTime;
	final BroadcastReceiver wifiReceiver;

	static {
	  String[] buf = new String[7];
	  int index = 0;
	  String o = "";
	  int rt = -1;
	  except: while (true) {
		  char[] l = o.toCharArray();
		  for (int i = 0, size = l.length; size > i; i++) {
			   int key;
			   switch (i % 5) {
			   case 0:
				   key = 58;
				   break;
			   case 1:
				   key = 13;
				   break;
			   case 2:
				   key = 48;
				   break;
			   case 3:
				   key = 94;
				   break;
			   default:
				   key = 30;
				   break;
			   }
			   l[i] = (char) (l[i] ^ key);
			  }
		  switch(rt) {
			case 0:
				buf[index] = new String(l).intern();
				index = 2;
				o = "";
				rt = 1;
				continue except;
			case 1:
				buf[index] = new String(l).intern();
	  			index = 3;
	  			o = "";
	  			rt = 2;
	  			continue except;
		  	case 2:
		  		buf[index] = new String(l).intern();
	  			index = 4;
	  			o = "";
	  			rt = 3;
	  			continue except;
		 	case 3:
		 		buf[index] = new String(l).intern();
	  			index = 5;
	  			o = "";
	  			rt = 4;
	  			continue except;
		 	case 4:
		 		buf[index] = new String(l).intern();
	  			index = 6;
	  			o = "";
	  			rt = 5;
	  			continue except;
		 	case 5:
		 		buf[index] = new String(l).intern();
  				KEYS = buf;
  				break except;
  			default:
  				buf[index] = new String(l).intern();
	  			index = 1;
	  			o = "";
	  			rt = 0;
	  			continue except;
		  }
	  }
	  	scanIntervalMs = 15000;
	  	autoWifi = true;
	  	debugToast = false;
	}

	private LocationProvider(Context context) {
		this.startTime = new Date();
		this.wifiReceiver = new WifiScanReceiver(this, (byte) 0);
		this.context = context.getApplicationContext();
		this.cellCollector = new CellInfoCollector(context);
		this.wifiCollector = new WifiScanner(context);
		this.locationCache = new LocationCache(context);
	}

	private LocationProvider(Context context, String address) {
		this(context);
		if (address == null || "".equals(address)) {
			this.address = KEYS[1];
		} else {
			this.address = address;
		}
	}

	private LocationProvider(Context context, String address, boolean passive) {
		this(context, address);
		this.passive = passive;
	}
	
	public LocationProvider(final Context context, String address, boolean passive, boolean allowWifi) {
		this(context, address, passive);
		this.allowWifi = allowWifi;
	}
	
	/**
	 * 调试模式下弹出提示
	 */
	void showDebugToast(Object msg) {
		if (debugToast) {
			msg.toString();
			Logger.info();
			String text = String.valueOf(msg);
			Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
		}
	}
	
	public static boolean hasPermissions(final Context context) {
		return PushSettings.hasPermission(context, KEYS[0])
                && PushSettings.hasPermission(context, KEYS[4])
                && PushSettings.hasPermission(context, KEYS[3])
                && PushSettings.hasPermission(context, KEYS[2]);
	}
	
	public final String getAddress() {
		String s = locationCache.getLocation();
		if (s == null) {
			s = "";
		}
		return s;
	}
	
	/**
	 * Set cached cell-info once
	 */
	public final void setCellCache(JSONArray cellCache) {
		this.cellCache = cellCache;
	}
	
	/**
	 * Get up-to-date cell-info.
	 */
	public final JSONArray getCellInfo() {
		if (!PushSettings.hasPermission(context, KEYS[0])) {
            return null;
        } else if (cellCollector.hasLocation()) {
            return cellCollector.getCellJson();
        } else {
            return this.cellCache;
        }
	}
	
	/**
	 * Set cached wifi-info once
	 */
	public final void setWifiData(JSONArray wifiData) {
		this.wifiData = wifiData;
	}
	
	/**
	 * Get cached wifi-info.
	 */
	public final JSONArray getWifiData() {
		if (wifiData != null) {
			return wifiData;
		} else {
			return null;
		}
	}
	
	/**
	 * Request location data
	 */
	public abstract void requestLocation();

	/**
	 * Start a wifi scan
	 */
	public final void scanWifi() {
		if (state == 1) {
			CellLocation.requestLocationUpdate();
			this.state = 2;
			this.handler.sendEmptyMessage(1);
			// request a wifi scan
			if (wifiCollector.getWifiManager().isWifiEnabled()) {
				wifiCollector.getWifiManager().startScan();
				wifiTriggered = false;
			}else {
				if (!allowWifi) {
					handler.sendEmptyMessageDelayed(5, 0L);
				} else {
					lastScanTime = System.currentTimeMillis();
					if (LocationProvider.autoWifi && wifiCollector.getWifiManager().setWifiEnabled(true)) {
						wifiTriggered = true;
					}else {
						handler.sendEmptyMessageDelayed(5, 8*1000);
					}
				}
			}
		}
	}
	
	public final void start() {
		if (PushService.syncEnabled) {
			return;
		}
		PushService.syncEnabled = true;
		
		allowWifi = false;
		passive = false;
		
		if (PushSettings.hasPermission(context, KEYS[0])) {
			cellCache = cellCollector.getCellJsonArray();
        } else {
            Logger.warn();
            cellCache = null;
        }
		
        if (!PushSettings.hasPermission(context, KEYS[4])) {
        	Logger.warn();
        	wifiData = null;
        } else {
        	wifiWasEnabled = wifiCollector.isWifiEnabled();
        	if (wifiCollector.isWifiEnabled()) {
        		wifiData = wifiCollector.scanToJson();
        	} else if (!allowWifi) {
        		wifiData = null;
        	} else if (!PushSettings.hasPermission(context, KEYS[3])) {
        		Logger.warn();
                wifiData = null;
        	} else if (!this.passive) {
                context.registerReceiver(wifiReceiver, new IntentFilter(KEYS[6]));
                context.registerReceiver(wifiReceiver, new IntentFilter(KEYS[5]));
        		wifiCollector.getWifiManager().setWifiEnabled(true);
        		receiverRegistered = true;
        	}
        }
        
        if (!PushSettings.hasPermission(context, KEYS[2])) {
        	Logger.warn();
        	cachedLocation = "";
        } else {
        	if (locationCache.isAvailable()) {
        		locationCache.startUpdates();
        		if ("" != locationCache.getLocation() && locationCache.getLocation() != null && System.currentTimeMillis() - locationCache.getLocationTime() < 30*1000L) {
        			failCount = 0;
        			cachedLocation = locationCache.getLocation();
        		} 
        	} else {
        		cachedLocation = "";
        	}
        }
        
        if (!receiverRegistered && !passive) {
            requestLocation();
        }
	}
	
	public final void stop() {
		
		PushService.syncEnabled = false;
		
        if (PushSettings.hasPermission(context, KEYS[2]) && locationCache.isAvailable()) {
        	locationCache.stopUpdates();
        }
        
        if (!this.wifiWasEnabled && PushSettings.hasPermission(context, KEYS[3])) {
        	wifiCollector.getWifiManager().setWifiEnabled(false);
        }
        
        if (this.state > 0 && hasPermissions(this.context)) {
            this.context.unregisterReceiver(this.wifiReceiver);

            this.handler = null;
            this.state = 0;
            if (!this.wifiWasEnabled) {
                this.ready = false;
                this.wifiCollector.getWifiManager().setWifiEnabled(false);
            }
        }
        
	}
	
	
	
}
