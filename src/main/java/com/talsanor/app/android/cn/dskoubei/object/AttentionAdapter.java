/*
 * Base for list adapters that hold a list of maps and a callback for removing an entry. Subclasses
 * supply getView and call getCancelStore to report a removal with the object's id, its type and
 * the row position.
 */
package com.talsanor.app.android.cn.dskoubei.object;

import android.widget.BaseAdapter;

import java.util.List;
import java.util.Map;

/**
 * 收藏列表(公司、高管、帖子)适配器的基类：保存列表和取消收藏的回调。
 */
public abstract class AttentionAdapter extends BaseAdapter {

    private List<Map<String, Object>> list;
    private CancelStore cancelStore;

    /**
     * 取消收藏的回调
     */
    public interface CancelStore {
        void cancelStore(String objectId, String objectType, int position);
    }

    public void setList(List<Map<String, Object>> list) {
        this.list = list;
    }

    public List<Map<String, Object>> getList() {
        return list;
    }

    public void setCancelStore(CancelStore cancelStore) {
        this.cancelStore = cancelStore;
    }

    public CancelStore getCancelStore() {
        return cancelStore;
    }

    @Override
    public int getCount() {
        // A list that was never set shows as zero rows.
        return list == null ? 0 : list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they are not stable when the list changes.
        return position;
    }
}
