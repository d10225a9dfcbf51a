/*
 * Fragment whose view is just the frag_online_list layout, inflated with its activity's inflater
 * and no parent, and returned for the host to attach.
 */
package com.galvito.livetelecast.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galvito.livetelecast.R;

public class OnlineListFragment extends BaseFragment {

    private Activity mActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mActivity = getActivity();
        View view = LayoutInflater.from(mActivity).inflate(R.layout.frag_online_list, null);
        return view;
    }
}
