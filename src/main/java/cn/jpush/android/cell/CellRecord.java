package cn.jpush.android.cell;

import cn.jpush.android.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CellRecord {

	/**
     * 基站ID
     */
    private int cid;

    /**
     * 国家ｃｏｄｅ
     */
    private int mcc;

    /**
     * 网络编码
     */
    private int networkId;

    /**
     * 系统编码
     */
    private int systemId;
    
    private static final String FORMAT;
    
    private String tag;

    /**
     * 纬度
     */
    private double latitude;

    /**
     * 经度
     */
    private double longitude;
    
    static {
	  char[] l = "".toCharArray();
	  for (int i = 0, size = l.length; size > i; i++) {
	   int key;
	   switch (i % 5) {
	   case 0:
	    key = 114;
	    break;
	   case 1:
	    key = 49;
	    break;
	   case 2:
	    key = 2;
	    break;
	   case 3:
	    key = 99;
	    break;
	   default:
	    key = 4;
	    break;
	   }
	   l[i] = (char) (l[i] ^ key);
	  }
	  FORMAT = new String(l).intern();
	 }

    /**
     * 基站ID
     */
    public final int getCid() {
        return cid;
    }
    
    public final void setCid(int cid) {
        this.cid = cid;
    }
    
    public final void setTag(String tag) {
        this.tag = tag;
    }
    
    public final JSONArray toJson() {
        JSONArray json = new JSONArray();
        try {
            JSONObject cell = new JSONObject(toString());
            json.put(cell);
        } catch (JSONException e) {
        	CellRecord.class.getSimpleName();
        	e.getMessage();
        	Logger.warn();
            return null;
        }
        return json;
    }
    
    public final void setMcc(int mcc) {
        this.mcc= mcc;
    }
    
    public final void setSystemId(int systemId) {
        this.systemId = systemId;
    }
    
    public final void setNetworkId(int networkId) {
        this.networkId = networkId;
    }
    
    public final void setLatitude(double latitude) {
        this.latitude = latitude;
    }
    
    public final void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    @Override
    public String toString() {
    	String text = "";
		try {
			text = String.format(FORMAT, cid, mcc, networkId, systemId, tag, latitude, longitude);
		} catch (Exception e) {
		}
        return text;
    }
    
}
