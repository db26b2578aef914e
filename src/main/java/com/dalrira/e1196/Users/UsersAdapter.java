/*
 * Supplies rows for a list widget from a list of users. getView reuses recycled rows through a
 * ViewHolder stored in each row's tag. It renders a name, an optional PIN, and black or gray text
 * depending on whether the user is enabled. setUserList and remove change the backing list but do
 * not refresh the view themselves.
 */
package com.dalrira.e1196.Users;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrira.e1196.R;

import java.util.ArrayList;

public class UsersAdapter extends BaseAdapter {
	private Context m_cContext = null;
	/**
	 * The caller's list is held by reference, so the caller's changes appear on the next redraw.
	 */
	private ArrayList<EUser> m_listUsers = null;
	
	public UsersAdapter(Context ctxParentContext, ArrayList<EUser> listUsers) {
		m_cContext = ctxParentContext;
		m_listUsers = listUsers;
	}
	
	public void setUserList(ArrayList<EUser> listUsers) {
		m_listUsers = listUsers;
	}
	
	public EUser remove(int iIndex) {
		return m_listUsers.remove(iIndex);
	}

	@Override
	public int getCount() {
		return m_listUsers.size();
	}

	@Override
	public Object getItem(int iIndex) {
		return m_listUsers.get(iIndex);
	}

	@Override
	public long getItemId(int iPosition) {
		// The position doubles as the row ID, so IDs shift when an earlier entry is removed.
		return iPosition;
	}

	@Override
	public View getView(int iIndex, View vUserItem, ViewGroup vgParentView) {
		ViewHolder vhViewHolder = null;
		EUser euUser = m_listUsers.get(iIndex);
		
		// A null row means nothing was recycled: inflate the layout, look up both text views once,
		// and keep them in the tag.
		if (vUserItem == null) {
			LayoutInflater inflater = (LayoutInflater) m_cContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			vUserItem = inflater.inflate(R.layout.item_user, null);
			vhViewHolder = new ViewHolder();
			
			vhViewHolder.mUserNameText = (TextView) vUserItem
					.findViewById(R.id.user_name_text);
			vhViewHolder.mPinCodeText = (TextView) vUserItem
					.findViewById(R.id.user_pincode_text);
			
			vUserItem.setTag(vhViewHolder);
		} else {
			// A recycled row already carries its holder, so the views are reused without another
			// findViewById.
			vhViewHolder = (ViewHolder) vUserItem.getTag();
		}
		
		vhViewHolder.mUserNameText.setText(euUser.getName());
		// UUID users show nothing after the name; a PIN user with code 1234 shows " / 1234".
		if (euUser.getType() == EUser.TYPE_USER_UUID) {
			vhViewHolder.mPinCodeText.setText("");
		} else {
			vhViewHolder.mPinCodeText.setText(" / " + euUser.getPinCode());
		}
		// Disabled users are drawn gray in both text views, and enabled users black.
		vhViewHolder.mUserNameText.setTextColor(m_cContext.getResources().getColor(
				euUser.isEnable()? R.color.black : R.color.gray));
		vhViewHolder.mPinCodeText.setTextColor(m_cContext.getResources().getColor(
				euUser.isEnable()? R.color.black : R.color.gray));		
		return vUserItem;
	}
	
	private class ViewHolder {
		public TextView mUserNameText = null;
		public TextView mPinCodeText = null;
	}
}
