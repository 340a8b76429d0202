/*
 * Supplies a ViewPager with three PraiseLicensedFragment pages, built once with indexes 0, 1 and 2
 * and titled from the licensed, licensing and hot string resources in that order. show marks which
 * page is current by setting its flag and clearing the other two.
 */
package com.talsanor.app.android.cn.dskoubei.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.talsanor.app.android.cn.dskoubei.R;
import com.talsanor.app.android.cn.dskoubei.fragment.PraiseLicensedFragment;

import java.util.ArrayList;
import java.util.List;

public class PraiseAdapter extends FragmentPagerAdapter {
    private final List<String> catalogs = new ArrayList<String>();
    List<Fragment> list;
    ViewPager viewPager;
    PraiseLicensedFragment licensed;
    PraiseLicensedFragment licensing;
    PraiseLicensedFragment hot;
    public PraiseAdapter(FragmentManager fm, Context context,ViewPager viewPager) {
        super(fm);
        this.viewPager = viewPager;
        catalogs.add(context.getString(R.string.licensed));
        catalogs.add(context.getString(R.string.licensing));
        catalogs.add(context.getString(R.string.hot));
        list = new ArrayList<Fragment>();
        // Each fragment gets its page index and the pager, so the index here must match the title
        // order in catalogs.
        licensed = new PraiseLicensedFragment(0,viewPager);
        list.add(licensed);
        licensing = new PraiseLicensedFragment(1,viewPager);
        list.add(licensing);
        hot = new PraiseLicensedFragment(2,viewPager);
        list.add(hot);
    }

    /**
     * Only indexes 0 to 2 change anything; any other index leaves every flag as it was.
     */
    public void show (int index) {
        switch (index) {
            case 0:
                licensed.setFlag(true);
                licensing.setFlag(false);
                hot.setFlag(false);
                break;
            case 1:
                licensing.setFlag(true);
                licensed.setFlag(false);
                hot.setFlag(false);
                break;
            case 2:
                hot.setFlag(true);
                licensed.setFlag(false);
                licensing.setFlag(false);
                break;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return catalogs.get(position);
    }

    @Override
    public int getCount() {
        // The count is the smaller of the fragment and title lists, so getPageTitle and getItem
        // are never asked for an index beyond either; both hold three entries, giving three pages.
        return list.size()>catalogs.size() ? catalogs.size() :list.size();
    }

    @Override
    public Fragment getItem(int position) {
        return list.get(position);
    }
}
