/*
 * Adapts a list of contact entries to rows showing a check image, a portrait, a name and an email.
 * getView reuses a recycled row when one is given, then sets every shown field again from the
 * entry at that position. The portrait is requested from the shared IconImageCacheManager with a
 * URI built from the contact id. The no-photo drawable is shown when the manager returns no
 * bitmap.
 */
package jp.elbeza.ccnmsg.activity.simplelist;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.elbeza.ccnmsg.R;
import jp.elbeza.ccnmsg.service.friends.UIEditHelper;
import jp.elbeza.ccnmsg.utility.IconImageCacheManager;
import jp.elbeza.ccnmsg.view.PortraitView;

public class ContactListAdapter extends SearchableAdapter{
	/**
	 * Every element of the list passed to the adapter must be of this type, because getItemId and
	 * getView cast elements to it; the inherited ui_edit flag drives the selected state of the
	 * check image.
	 */
	public static class ContactsData extends UIEditHelper{
		public long id;
		
		public long photo_id;
		public String name;
		public String email;
	}

	/**
	 * A null list is allowed and yields a count of 0 and null items.
	 */
	private List list;
	private LayoutInflater inflater;
	private Context context;
	private IconImageCacheManager cacheManager;
	
	public ContactListAdapter(Context context, List list, IconImageCacheManager cacheManager) {
		inflater = LayoutInflater.from(context);
		this.context = context;
		this.list = list;
		this.cacheManager = cacheManager;
	}
	
	@Override
	public int getCount() {
		return this.list == null ? 0 : this.list.size();
	}

	@Override
	public Object getItem(int arg0) {
		return this.list == null ? null : this.list.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// Returns the contact id rather than the position, so ids follow the contact; a null list
		// gives 0.
		return this.list == null ? 0 : ((ContactsData)this.list.get(arg0)).id;
	}

	@Override
	public View getView(int position, View convertedView, ViewGroup parent) {
		// Inflate only when no recycled row is offered; all fields below are set on every call so
		// a reused row never keeps the previous contact's values.
		if (convertedView == null) {
			convertedView = this.inflater.inflate(R.layout.itm_n_contact_email_list, null);
		}
	
		ContactsData contact = (ContactsData)this.list.get(position);
		
		((ImageView)convertedView.findViewById(R.id.i_btn_check)).setSelected(contact.ui_edit);
		
		// The photo URI is built from the contact id under the contacts URI.
		Uri photoUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contact.id);
		PortraitView portrait = (PortraitView)convertedView.findViewById(R.id.i_img_portrait);		
		
		// The same pixel size is passed as width and height, so the portrait is requested square.
		int size = context.getResources().getDimensionPixelSize(R.dimen.cv_portrait_size);
		
		// A null result leads to the placeholder image instead of a bitmap.
		Bitmap bm = cacheManager.getContactImageBitmapFromUri(photoUri, portrait, size, size);
		if(bm == null){
			portrait.setImageResource(R.drawable.img_n_no_photo);
		}
		else{
			portrait.setImageBitmap(bm);
		}
		
		((TextView)convertedView.findViewById(R.id.i_txt_name)).setText(contact.name);
		((TextView)convertedView.findViewById(R.id.i_txt_email)).setText(contact.email);
		
		return convertedView;
	}
}
