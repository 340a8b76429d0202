package cn.jpush.android.cell;

import android.content.Context;
import android.telephony.CellLocation;
import android.telephony.NeighboringCellInfo;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;

import cn.jpush.android.util.Logger;
import cn.jpush.android.util.PushSettings;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 该类主要处理cell信息的获取工作
 *
 */

public final class CellInfoCollector {
    
    /**
     * 存放所有蜂窝基站的信息
     */
	private ArrayList<CellRecord> cells = new ArrayList<CellRecord>();
    private String lastCdmaInfo;
    
    private static final String[] KEYS;
    
    private int baseStationId;
    private int cellId;
    private int areaCode;
    private int systemId;
    private int networkId;
    
    /**
     * 国家码
     */
    private int mcc;
    
    /**
     * 网络码
     */
    private int mnc;
    
    private double latitude;
    private double longitude;
    
    boolean initialized;
    
    /**
     *  是否GSM状态
     */
    private boolean gsm;
    
    /**
     *  cell信息是否找到
     */
    private boolean cellFound;
    
    /**
     * 跟踪CELL改变信息
     */
    private PhoneStateListener listener;
    
    private TelephonyManager telephonyManager;
    
    int lac;
    
    static {
  	  String[] buf = new String[14];
  	  int index = 0;
  	  String o = "";
  	  int rt = -1;
  	  except: while (true) {
  		  char[] l = o.toCharArray();
  		  for (int i = 0, size = l.length; size > i; i++) {
  			   int key;
  			   switch (i % 5) {
  			   case 0:
  				   key = 40;
  				   break;
  			   case 1:
  				   key = 70;
  				   break;
  			   case 2:
  				   key = 18;
  				   break;
  			   case 3:
  				   key = 90;
  				   break;
  			   default:
  				   key = 91;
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
	  			index = 7;
	  			o = "";
	  			rt = 6;
	  			continue except;
 		  	case 6:
 		  		buf[index] = new String(l).intern();
	  			index = 8;
	  			o = "";
	  			rt = 7;
	  			continue except;
 		  	case 7:
 		  		buf[index] = new String(l).intern();
	  			index = 9;
	  			o = "";
	  			rt = 8;
	  			continue except;
 		  	case 8:
 		  		buf[index] = new String(l).intern();
	  			index = 10;
	  			o = "";
	  			rt = 9;
	  			continue except;
 		  	case 9:
 		  		buf[index] = new String(l).intern();
	  			index = 11;
	  			o = "";
	  			rt = 10;
	  			continue except;
 		  	case 10:
 		  		buf[index] = new String(l).intern();
	  			index = 12;
	  			o = "";
	  			rt = 11;
	  			continue except;
 		  	case 11:
 		  		buf[index] = new String(l).intern();
	  			index = 13;
	  			o = "";
	  			rt = 12;
	  			continue except;
 		  	case 12:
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
    }
    
    public CellInfoCollector(Context context) {
    	if (PushSettings.hasPermission(context, KEYS[2])) {
            this.listener = new CellStateListener(this);
            this.telephonyManager = (TelephonyManager) context.getSystemService(KEYS[1]);
            this.telephonyManager.listen(this.listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTH | PhoneStateListener.LISTEN_CELL_LOCATION);
        }
    }
    
    /**
     *  获取CDMA相关信息
     */
    private String getCdmaCellString() {
    	// 获取基站信息
    	CellLocation cellLocation = telephonyManager.getCellLocation();
    	try {
    		// 获取国家代码和运营商编码
    		String networkOperator = telephonyManager.getNetworkOperator();
    		int len = networkOperator.length();
    		if (len == 5 || len == 6) {
    			mcc = Integer.parseInt(networkOperator.substring(0, 3));
    			mnc = Integer.parseInt(networkOperator.substring(3, len));
    		}
    		// 如果是CDMA
    		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
    			initialized = true;
    			if (cellLocation instanceof CdmaCellLocation && cellLocation != null) {
    				CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
					// 基准纬度
					latitude = cdmaLocation.getBaseStationLatitude() / 14400.0;
					// 基准经度
					longitude = cdmaLocation.getBaseStationLongitude() / 14400.0;
					// 系统ID是本地仅有
					systemId = cdmaLocation.getSystemId();
					// 基站编号
					baseStationId = cdmaLocation.getBaseStationId();
					// 网络编号
					networkId = cdmaLocation.getNetworkId();

					Logger.debug();
					
					Logger.debug();
					
					Logger.debug();

					CellRecord record = new CellRecord();
					// 基站ID
					record.setCid(baseStationId);
					record.setNetworkId(networkId);
					record.setSystemId(systemId);
					record.setLatitude(latitude);
					record.setLongitude(longitude);
					// 国家ｃｏｄｅ
					record.setMcc(Integer.parseInt(networkOperator.substring(0, 3)));
					record.setTag(KEYS[0]);
					
					cells.add(record);
					
					Logger.info();
					
					lastCdmaInfo = record.toString();
					return lastCdmaInfo;
				}
    		}
    	}catch(Exception e) {
    		
    	}
    	return null;
    }
    
    /**
     * 获取基站ID
     */
    private int getCellId() {
        if (!initialized) {
            loadCellInfo();
        }
        return cellId;
    }
    
    private void loadCellInfo() {
        // 默认不是GSM
        gsm = false;
        // 默认无小区信息
        cellFound = false;
        // 初始化基站ID
        cellId = 0;
        areaCode = 0;
        mcc = 0;
        mnc = 0;

		// 没有权限时没有telephonyManager，也就没有基站信息
		if (this.telephonyManager == null) {
			return;
		}
		CellLocation cell = this.telephonyManager.getCellLocation();
		
		if (cell != null) {
			// 判断是否移动 联通 GSM类型
			if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM && cell instanceof GsmCellLocation) {
				gsm = true;
				GsmCellLocation location = (GsmCellLocation) cell;
				// 基站ID
				int cid = location.getCid();
				if (cid > 0 && cid != 65535) {
					cellId = cid;
					// 位置区域码
					areaCode = location.getLac();
				}
			}
			
			try {
				// 获取国家代码和运营商编码
				String networkOperator = telephonyManager.getNetworkOperator();
				int len = networkOperator.length();
				if (len == 5 || len == 6) {
					mcc = Integer.parseInt(networkOperator.substring(0, 3));
					mnc = Integer.parseInt(networkOperator.substring(3, len));
				}
				// 如果是CDMA
				if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
					if (cell instanceof CdmaCellLocation) {
						// 得到基站信息
						if (cell != null) {
							CdmaCellLocation cdmaLocation = (CdmaCellLocation) cell;
							// 基准纬度
							latitude = cdmaLocation.getBaseStationLatitude() / 14400.0;
							// 基准经度
							longitude = cdmaLocation.getBaseStationLongitude() / 14400.0;
							// 系统ID是本地仅有
							systemId = cdmaLocation.getSystemId();
							// 基站编号
							baseStationId = cdmaLocation.getBaseStationId();
							// 网络编号
							networkId = cdmaLocation.getNetworkId();

							Logger.debug();
							
							Logger.debug();
							
							Logger.debug();

							CellRecord record = new CellRecord();
							// 基站ID
							record.setCid(baseStationId);
							record.setNetworkId(networkId);
							record.setSystemId(systemId);
							record.setLatitude(latitude);
							record.setLongitude(longitude);
							// 国家ｃｏｄｅ
							if (networkOperator != null && networkOperator.length() >= 3) {
								record.setMcc(Integer.parseInt(networkOperator.substring(0, 3)));
							}
							record.setTag(KEYS[0]);
							
							cells.add(record);
							
							Logger.info();
							
							lastCdmaInfo = record.toString();

							cellFound = true;
						}
					}else {
						// 通过反射读取非CdmaCellLocation的基站信息
						Class<?> clazz = cell.getClass();

	                    Method baseStationIdGetter = clazz.getMethod(KEYS[13], new Class[0]);
	                    Method systemIdGetter = clazz.getMethod(KEYS[10], new Class[0]);
	                    Method networkIdGetter = clazz.getMethod(KEYS[9], new Class[0]);

	                    Object[] objs = new Object[0];

	                    this.baseStationId = ((Integer) baseStationIdGetter.invoke(cell, objs)).intValue();
	                    this.systemId = ((Integer) systemIdGetter.invoke(cell, objs)).intValue();
	                    this.networkId = ((Integer) networkIdGetter.invoke(cell, objs)).intValue();

						Method latitudeGetter = clazz.getMethod(KEYS[12], new Class[0]);
						Method longitudeGetter = clazz.getMethod(KEYS[11], new Class[0]);

						this.latitude = ((Integer) latitudeGetter.invoke(cell, objs)).intValue();
						this.longitude = ((Integer) longitudeGetter.invoke(cell, objs)).intValue();

						this.cellFound = true;
					}
				}

			} catch (Exception e) {
				Logger.error();
			}
		}
    }
    
    /**
     * 获取基站信息
     */
    public final int getBaseStationId() {
        if (!this.initialized) {
        	loadCellInfo();
        }
        return this.baseStationId;
    }
    
    /**
     * 获取基站信息
     */
    public final JSONArray getCellJson() {
    	if (telephonyManager == null) {
    		return null;
    	}
    	// 获取基站信息
    	CellLocation cellLocation = telephonyManager.getCellLocation();
    	try {
    		// 获取国家代码和运营商编码
    		String networkOperator = telephonyManager.getNetworkOperator();
    		int len = networkOperator.length();
    		if (len == 5 || len == 6) {
    			mcc = Integer.parseInt(networkOperator.substring(0, 3));
    			mnc = Integer.parseInt(networkOperator.substring(3, len));
    		}
    		// 如果是CDMA
    		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
    			initialized = true;
    			if (cellLocation instanceof CdmaCellLocation && cellLocation != null) {
    				CdmaCellLocation cdmaLocation = (CdmaCellLocation) cellLocation;
					// 基准纬度
					latitude = cdmaLocation.getBaseStationLatitude() / 14400.0;
					// 基准经度
					longitude = cdmaLocation.getBaseStationLongitude() / 14400.0;
					// 系统ID是本地仅有
					systemId = cdmaLocation.getSystemId();
					// 基站编号
					baseStationId = cdmaLocation.getBaseStationId();
					// 网络编号
					networkId = cdmaLocation.getNetworkId();

					Logger.debug();
					
					Logger.debug();
					
					Logger.debug();

					CellRecord record = new CellRecord();
					// 基站ID
					record.setCid(baseStationId);
					record.setNetworkId(networkId);
					record.setSystemId(systemId);
					record.setLatitude(latitude);
					record.setLongitude(longitude);
					// 国家ｃｏｄｅ
					record.setMcc(Integer.parseInt(networkOperator.substring(0, 3)));
					record.setTag(KEYS[0]);
					
					cells.add(record);
					
					return record.toJson();
				}
    		}
    	}catch(Exception e) {
    		
    	}
        return null;
    }
    
    public final JSONArray getCellJsonArray() {
    	JSONArray array = new JSONArray();
		int[] neighborCells = this.getNeighborCells();
		if (!this.initialized) {
			loadCellInfo();
		}
		double areaCode = this.areaCode;
		if (!this.initialized) {
			loadCellInfo();
		}
		int mcc = this.mcc;
		if (!this.initialized) {
			loadCellInfo();
		}
		int mnc = this.mnc;

		if (neighborCells == null || neighborCells.length < 2) {
			neighborCells = new int[] { cellId, -60 };
		}

		for (int i = 0; i < neighborCells.length && i <= 4; i += 2) {
			int rssi = 0;
			int ss = neighborCells[i + 1];
			if (ss >= 0 && ss <= 31) {
				rssi = -113 + 2 * ss;
			}

			try {
				JSONObject obj = new JSONObject();
				// Cell CID
				obj.put(KEYS[8], neighborCells[i]);
				// Cell LAC
				obj.put(KEYS[7], areaCode);
				// Cell mcc
				obj.put(KEYS[6], mcc);
				// Cell MNC
				obj.put(KEYS[4], mnc);
				// Cell RSSI
				obj.put(KEYS[3], rssi);
				obj.put(KEYS[5], 0);
				array.put(obj);
			} catch (Exception e) {
				e.getMessage();
				Logger.warn();
			}
		}
		if (hasLocation()) {
			try {
				String cdmaInfo = getCdmaCellString();
				if (cdmaInfo != null) {
					JSONObject obj = new JSONObject(cdmaInfo);
					array = new JSONArray().put(obj);
				}
			} catch (JSONException e) {
				
			}
		}
		return array;
    }
    
    /**
     * 获取邻近相近基站的ID和信号强度
     */
    public final int[] getNeighborCells() {
        int[] locInfos = null;
        if (getCellId() == 0) {
            // 当前基站不存在
        	locInfos = new int[0];
        } else {
        	// 获取邻近基站信息
        	List<NeighboringCellInfo> neighInfoLists = this.telephonyManager.getNeighboringCellInfo();
            if (neighInfoLists == null || neighInfoLists.size() == 0) {
                // a long as we have the current cell id, return it
            	locInfos = new int[] { this.getCellId() };
            } else {
            	// 每个基站占两个位置，外加当前基站
            	int[] ids = new int[neighInfoLists.size() * 2 + 2];

            	// 当前基站ID
            	ids[0] = getCellId();
            	ids[1] = lac;
            	
            	// 当前写入位置
            	int offset = 2;
            	
            	for (NeighboringCellInfo neighInfo : neighInfoLists) {
            		int cid = neighInfo.getCid();
            		if (cid > 0 && cid != 65535) {
            			ids[offset++] = cid;
            			// RSSI
            			ids[offset++] = neighInfo.getRssi();
            		}
            	}
            	
            	locInfos = new int[offset];
            	System.arraycopy(ids, 0, locInfos, 0, offset);
            }
        }
        return locInfos;
    }
    
    /**
     * 是否存在定位
     *
     * @return true有定位　　false无定位
     */
    public final boolean hasLocation() {
        if (!this.initialized) {
            loadCellInfo();
        }
        return this.cellFound;
    }
    
    public final boolean isGsm() {
        if (!this.initialized) {
            loadCellInfo();
        }
        return this.gsm;
    }
    
    public final float getSignalLevel() {
    	
    	if (!hasLocation() && isGsm()) {
    		getNeighborCells();
    	}
    	
		return 1.0653532E09F;
    	
    }
}
