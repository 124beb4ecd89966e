/*
 * Shows a list of strings in a dialog and, when its flag allows, reports the tapped item to the
 * host activity through ListCallBacks before closing. newInstance passes the list, title and flag
 * through a private constructor. onSaveInstanceState writes them to the bundle and onCreate reads
 * them back, so a dialog the system recreates through the empty constructor keeps its content.
 */
package com.telnobex.galaxkeyandroid.Fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.telnobex.galaxkeyandroid.Adapters.AttachmentAdapter;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.R;

@SuppressLint("ValidFragment")
public class ListdialogFragment extends DialogFragment{
	String DEBUG_STRING  = this.getClass().getName();
	Context mContext;
	private ListCallBacks mCallbacks;
	public interface ListCallBacks {
		abstract void listDialogSelectedItemIs(String strItem);
	}
	public ListdialogFragment() {
	}
	private ListdialogFragment(CharSequence[] strList , String strTitle,Boolean bCallBack)
	{
		// The cast succeeds only if the caller's CharSequence[] really is a String[]. Any other
		// array type throws ClassCastException here.
		m_arrList = (String[]) strList;
		m_strTitle = strTitle;
		mbShouldCallBack = bCallBack;
	}
	public static ListdialogFragment newInstance(CharSequence[] strList , String strTitle,Boolean bCallBack)
	{
		return new ListdialogFragment(strList , strTitle, bCallBack);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ListCallBacks. Unlike the other fragments, a failed
		// cast here is not caught.
		mCallbacks = (ListCallBacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mCallbacks = null;
	}

	String[] m_arrList = null;
	String m_strTitle = null;
	Boolean mbShouldCallBack = true;
	@Override
	public void onSaveInstanceState(Bundle outState) {
		try{
		super.onSaveInstanceState(outState);
		outState.putString("Title", m_strTitle);
		outState.putStringArray("list", m_arrList);
		outState.putBoolean("ShouldCallBack", mbShouldCallBack);
		
		}catch (Exception e) {
			e.printStackTrace();
			LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
		}
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = getActivity();
		if (savedInstanceState != null)
		{
			try{
			m_strTitle = savedInstanceState.getString("Title");
			m_arrList = savedInstanceState.getStringArray("list");
			// getBoolean returns false when the key is missing.
			mbShouldCallBack = savedInstanceState.getBoolean("ShouldCallBack");
			}catch (Exception e) {
				e.printStackTrace();
				LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
			}
		}
	}
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		try{
		final Dialog dialog = new Dialog(getActivity());
		dialog.setContentView(R.layout.customlist);

		dialog.setTitle(m_strTitle);
		ListView listView = (ListView) dialog.findViewById(R.id.list);
		listView.setAdapter(new AttachmentAdapter(getActivity(), m_arrList));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
				if (mbShouldCallBack) {
					// pos indexes m_arrList directly, which matches the tapped row only if the
					// adapter shows the array in its own order.
					mCallbacks.listDialogSelectedItemIs(m_arrList[pos]);
				}
				dialog.dismiss();
			}
		});
		return dialog;
	}catch (Exception e) {
		e.printStackTrace();
		LoggerTelnobex.fnLogException(mContext,DEBUG_STRING,e);
	}
	// Returns null when building the dialog threw, after the exception has been logged.
	return null;
	}
}
