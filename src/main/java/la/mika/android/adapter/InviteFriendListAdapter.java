/*
 * Fills an invite-friends list in which each InviteFriendBean is either a section header, when its
 * index is non-null, or a contact with name, number, photo and invite button. Rows are reused
 * through a tagged Holder, and contact photos are read from the contacts provider by DownloadAsyn.
 * Tapping invite opens the messaging app addressed to that contact, with a fixed invitation text
 * prefilled.
 */
package la.mika.android.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.aviary.android.feather.common.utils.IOUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.InputStream;
import java.util.ArrayList;

import la.mika.android.R;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.InviteFriendBean;

public class InviteFriendListAdapter extends BaseAdapter {
	
	private Context context;
	private ArrayList<InviteFriendBean> list;
	private LayoutInflater inflater;
	private ImageLoader mImageLoader;
	private ListView listview;
	private Holder holder;
	/**
	 * Overwritten with the last bound position on each getView. The click handler uses it only for
	 * logging and takes the SMS target from the button tag.
	 */
	private int pos;

	public InviteFriendListAdapter(Context context, ArrayList<InviteFriendBean> list,ListView listview) {
		super();
		this.context = context;
		this.list = list;
		this.inflater = LayoutInflater.from(context);
		this.mImageLoader = ImageLoader.getInstance();
		this.listview = listview;
	}
	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view =convertView;
		holder = new Holder();
		pos = position;
		if(view==null){
			view = inflater.inflate(R.layout.list_invite_user, null);

			holder.name = (TextView)view.findViewById(R.invite_user.userName);
			holder.phone= (TextView)view.findViewById(R.invite_user.userMail);
			holder.imge =  (ImageView)view.findViewById(R.invite_user.userImage);
			holder.subtitle = (TextView)view.findViewById(R.invite_user.subtitle);
			holder.linearall = (LinearLayout)view.findViewById(R.invite_user.linearall);
			holder.inviteBtn = (LinearLayout)view.findViewById(R.invite_user.inviteBtn);
			view.setTag(holder);
		}else{
			holder = (Holder) view.getTag();
		}
		


		// A null index marks a contact row. A non-null index makes the row a section header that
		// shows only the subtitle.
		if(list.get(position).getIndex()==null){
			holder.subtitle.setVisibility(View.GONE);
			holder.name.setText(list.get(position).getName());
			holder.phone.setText(list.get(position).getNumber());
			holder.linearall.setVisibility(View.VISIBLE);
			// The position is stored under the same id used to look the button up, and read back
			// on click.
			holder.inviteBtn.setTag(R.invite_user.inviteBtn,position);
			
			
			// Contacts without a photo URI get the placeholder drawable.
			if(list.get(position).getUri() == null){
				holder.imge.setImageResource(R.drawable.user_image_noimage);
			}else{
				holder.imge.setTag(position);
				
				DownloadAsyn downloadAsyn = new DownloadAsyn();
				
				// Runs DownloadAsyn.doInBackground with this contact's photo URI.
				AsyncTask<Uri, Void, Bitmap> result = downloadAsyn.execute(new Uri[] {list.get(position).getUri() });
				
				// waits for the contact photo before showing it
				try {
					holder.imge.setImageBitmap(ImageUtil
							.toRoundBitmap(result.get()));
				} catch (Exception e){
					e.printStackTrace();
				}
			}
			
		}else{
			holder.subtitle.setVisibility(View.VISIBLE);
			holder.subtitle.setText(list.get(position).getIndex());
			holder.linearall.setVisibility(View.GONE);
		}
		
		holder.inviteBtn.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				System.out.println("number="+list.get(pos).getNumber());
				// Reading the position from the tag keeps recycled rows pointing at their own
				// contact. ACTION_SENDTO with an smsto URI opens a message to that number with
				// "sms_body" prefilled.
				int position = (Integer)v.getTag(R.invite_user.inviteBtn);
				System.out.println("position="+position);
				Uri smsToUri = Uri.parse("smsto:"+list.get(position).getNumber());     
				     Intent intent = new Intent(Intent.ACTION_SENDTO, smsToUri);     
				     intent.putExtra("sms_body", "我正在使用照片加工分享神器“蜜咖”，你也来蜜咖一下吧，地址：www.app.example");      
				     context.startActivity(intent);     
			}
			
		});
		
		return view;
		
		
	}
	
	class Holder {
		public ImageView imge;
		public TextView name;
		public TextView phone;
		public LinearLayout inviteBtn;
		public LinearLayout linearall;
		public TextView subtitle;
	}
	
	/**
	 * Reads a contact photo off the UI thread. It also acts as a dialog cancel listener, so
	 * cancelling a dialog it is attached to cancels the task.
	 */
	class DownloadAsyn extends AsyncTask<Uri, Void, Bitmap> implements
			DialogInterface.OnCancelListener {

		private Uri mUri;

		@Override
		protected Bitmap doInBackground(Uri... params) {
			mUri = params[0];
			InputStream input = ContactsContract.Contacts
					.openContactPhotoInputStream(context.getContentResolver(),
							mUri);
			// The photo stream is closed in finally, even when decoding throws.
			try {
				return BitmapFactory.decodeStream(input);
			} finally {
				IOUtils.closeSilently(input);
			}
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			cancel(true);
		}

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

	}

}
