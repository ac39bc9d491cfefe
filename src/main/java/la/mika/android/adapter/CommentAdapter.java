/*
 * Binds a list of comment maps (string keys such as userName, headUrl, content, isCheck) to rows
 * of a comment list, and builds a separate header row for the post being commented on. getView
 * fills each recycled row and wires its taps: the avatar opens a profile screen, the photo opens a
 * full-size dialog, the reply button fills the reply bar of the hosting CommentActivity, and a
 * per-row toggle reveals a delete button. The menu button given to setButton flips isShow, which
 * shows or hides those toggles on the rows the user may delete. A delete tap stores the comment id
 * and position in fields, then a background thread calls the remote service and reports through
 * the handler from setHandler, and removeItem later drops the stored position.
 */
package la.mika.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.quabetec.service.SnapService;
import com.quabetec.service.SnapServiceClient;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import la.mika.android.R;
import la.mika.android.activity.CommentActivity;
import la.mika.android.activity.OtherProfileActivity;
import la.mika.android.constant.ConstantValue;
import la.mika.android.dialog.BigImageDialog;
import la.mika.android.thirdparty.Emotions;
import la.mika.android.tool.ImageUtil;
import la.mika.android.tool.NoNetWorkException;
import la.mika.android.tool.Tool;

public class CommentAdapter extends BaseAdapter {

	/**
	 * The caller's list itself is held, so isCheck changes made here and removals in removeItem
	 * act on the caller's data.
	 */
	private ArrayList<HashMap<String, String>> listData;
	/**
	 * Reassigned on every getView call, so it only refers to the row being bound during that call.
	 */
	private GridHolder holder;
	private Context context;
	private ImageLoader imageLoader;
	private ListView listView;
	private List<Emotions> emotionList;
	private ImageView menuBut;
	/**
	 * Set only in getHeadView, true when the header's "host" equals the current user's id, and
	 * read by getView to let the host delete any comment.
	 */
	private Boolean isHost;

	/**
	 * Toggled by the menu button. While false, every row hides its delete toggle and delete
	 * button.
	 */
	private Boolean isShow = false;

	public CommentAdapter(Context context,
			ArrayList<HashMap<String, String>> listData,
			ListView listView,
			List<Emotions> emotionList) {
		this.context = context;
		this.listData = listData;
		this.listView = listView;
		this.emotionList = emotionList;
		imageLoader = ImageLoader.getInstance();
	}
	
	/**
	 * Each click flips isShow and calls notifyDataSetChanged so every visible row rebinds with the
	 * new visibility.
	 */
	public void setButton(ImageView menuBut) {
		this.menuBut = menuBut;
		
		this.menuBut.setOnClickListener(new View.OnClickListener() {
			

			@Override
			public void onClick(View v) {
				isShow = !isShow;
				
				notifyDataSetChanged();
			}
		});
	}


	/**
	 * Receives every status message posted by the delete runnable, so it has to be set before any
	 * delete is started.
	 */
	private Handler myHandler;

	public void setHandler(Handler myHandler) {

		this.myHandler = myHandler;

	}

	@Override
	public int getCount() {
		return listData.size();
	}

	@Override
	public Object getItem(int position) {
		return listData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// This fresh holder is replaced by the tagged one when a row is recycled.
		holder = new GridHolder();

		if (convertView == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.comment_item,
					null);

			holder.userImage = (ImageView) convertView
					.findViewById(R.comment.userImage);

			holder.userName = (TextView) convertView
					.findViewById(R.comment.userName);

			holder.text = (TextView) convertView
					.findViewById(R.comment.text);

			holder.commentPhoto = (ImageView) convertView
					.findViewById(R.comment.commentPhoto);

			holder.time = (TextView) convertView
					.findViewById(R.comment.time);

			holder.repBtn = (ImageView) convertView
					.findViewById(R.comment.repBtn);
			
			holder.checkDelete = (ToggleButton) convertView
					.findViewById(R.comment.checkDelete);
			
			holder.deleteBtn = (ImageView) convertView
					.findViewById(R.comment.deleteBtn);
			
			holder.repLayout = (LinearLayout) convertView
					.findViewById(R.comment.repLayout);
			
			holder.repUsername = (TextView) convertView
					.findViewById(R.comment.repUsername);
			
			// The holder goes under a keyed tag because the plain tag is overwritten with the
			// position just below.
			convertView.setTag(R.id.showListConvertView, holder);
		} else
			holder = (GridHolder) convertView.getTag(R.id.showListConvertView);

		convertView.setTag(Integer.valueOf(position));

		holder.userName.setText(listData.get(position).get("userName"));

		if (listData.get(position).get("headUrl") != null) {

			// Clearing first keeps a recycled row from showing the previous user's avatar while
			// the new one loads.
			holder.userImage.setImageBitmap(null);

			imageLoader.displayImage(listData.get(position).get("headUrl"),
					holder.userImage,
					imageLoadListener);
		} else {
			// Cancelling stops a pending load started for the row's previous item from landing on
			// this item.
			imageLoader.cancelDisplayTask(holder.userImage);
			holder.userImage.setImageBitmap(null);
		}

		holder.userImage.setClickable(true);

		// The avatar tag takes "userId", falling back to "host". Whichever is used must be a
		// decimal number string, since Long.valueOf throws otherwise.
		if (listData.get(position).get("userId") == null) {
			holder.userImage.setTag(Long.valueOf(listData.get(position).get("host")));

		} else {
			holder.userImage.setTag(Long.valueOf(listData.get(position).get("userId")));
		}

		holder.userImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The id is read back from the tag rather than captured, so the listener stays
				// correct after the row is recycled.
				long userId = (Long) v.getTag();

				Intent i = new Intent(context, OtherProfileActivity.class);

				i.putExtra("userId", userId);

				context.startActivity(i);
			}
		});

		if (listData.get(position).get("contentUrl") != null) {

			imageLoader.displayImage(
					listData.get(position).get("contentUrl"),
					holder.commentPhoto, itemImageLoadListener_bag);

			// The photo path lives on the view tag. The else branch clears it, so a listener left
			// from an earlier binding ignores taps.
			holder.commentPhoto.setTag((String) listData.get(position).get(
					"contentUrl"));

			holder.commentPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final String path = (String) v.getTag();

					if (path != null) {
						BigImageDialog mBigImageDialog = new BigImageDialog(
								context, R.style.myDialogTheme3, path);
						mBigImageDialog.setCanceledOnTouchOutside(true);
						mBigImageDialog.setCancelable(true);
						mBigImageDialog.show();
					}

				}
			});

		} else {
			imageLoader.cancelDisplayTask(holder.commentPhoto);
			holder.commentPhoto.setImageBitmap(null);
			holder.commentPhoto.setTag(null);
		}
		
		if (listData.get(position).get("content") != null) {
			// Content is passed through Tool.ImgtoText with the emotion list, and
			// LinkMovementMethod makes links in the result respond to taps.
			holder.text.setText(Tool.ImgtoText(context,
					emotionList,
					listData.get(position).get("content"),
					40));
			holder.text.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			holder.text.setText("");
		}

		holder.time.setText(listData.get(position).get("pubTime"));
		
		
		
		// Detaching the listener before setChecked keeps the previous row's listener from firing
		// and rewriting isCheck flags during binding.
		holder.checkDelete.setOnCheckedChangeListener(null);
		// Every item needs an "isCheck" value, and only the exact string "true" counts as checked.
		if (listData.get(position).get("isCheck").equals("true")) {
			holder.checkDelete.setChecked(true);
			holder.deleteBtn.setVisibility(View.VISIBLE);
		} else {
			holder.checkDelete.setChecked(false);
			holder.deleteBtn.setVisibility(View.GONE);
		}
		
		// The position and this row's delete button ride on the toggle's tags so the listener
		// finds them after recycling.
		holder.checkDelete.setTag(R.id.showListConvertView_position, position);
		holder.checkDelete.setTag(R.id.showListConvertView_checkDelete, holder.deleteBtn);
		holder.checkDelete.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            	
            	ImageView deleteBtn = (ImageView) buttonView.getTag(R.id.showListConvertView_checkDelete);
            	
            	int position = (Integer) buttonView.getTag(R.id.showListConvertView_position);
            	
            	// Skips positions that are no longer in the list, for example after an item was
            	// removed.
            	if (position < listData.size()) {
            		// Checking marks only this item "true" and every other item "false". With four
            		// items, checking row 2 sets rows 0, 1 and 3 to "false", and
            		// notifyDataSetChanged rebinds them so their toggles uncheck.
            		if (isChecked) {
            			
            			// only one item can be checked at a time
            			for (int i = 0; i < listData.size(); i ++) {
            				if (i == position) {
            					listData.get(i).put("isCheck", "true");
            				} else {
            					listData.get(i).put("isCheck", "false");
            				}
            				
            			}
            			
            			deleteBtn.setVisibility(View.VISIBLE);
            			notifyDataSetChanged();
            			
                    } else {
                    	// Unchecking changes only this item and this row's button, without a
                    	// rebind.
                    	listData.get(position).put("isCheck", "false");
                    	deleteBtn.setVisibility(View.GONE);
                    }
				} 
                
            }

        });
		
		holder.deleteBtn.setTag(R.id.showListConvertView_position, position);
		// The comment id is stored as a string and parsed as a long on click, so it must be
		// numeric.
		holder.deleteBtn.setTag(R.id.showListConvertView_commentid, listData.get(position).get("commentId"));
		
		holder.deleteBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				Long itemId = Long.valueOf((String)v.getTag(R.id.showListConvertView_commentid));
				
				// Both values sit in fields read by the runnable and by removeItem, so a second
				// tap before the call finishes overwrites them.
				selectedCommentId = itemId;
				selectedPosition = (Integer) v.getTag(R.id.showListConvertView_position);
				
				// The service call runs on its own thread, off the UI thread.
				new Thread(runnable).start();
			}
		});
		
		// The current user's own comments get a different background, found by comparing "userId"
		// with the user id as a string.
		if (listData.get(position).get("userId") != null && 
				listData.get(position).get("userId").equals("" 
						+ ConstantValue.snapUser.getUserId())) {
			
			convertView.setBackgroundResource(R.color.comment_item_bg);
		} else {
			convertView.setBackgroundResource(R.color.tl_bg);
		}
		
		// With the menu open, the toggle shows only on the user's own comments or for the host.
		// Otherwise the delete button keeps the visibility set from isCheck above.
		if (isShow) {
			
			Boolean isMyComment = 
					listData.get(position).get("userId") != null && 
					listData.get(position).get("userId").equals("" 
							+ ConstantValue.snapUser.getUserId());
			
			if (!isMyComment && !isHost) {
				holder.checkDelete.setVisibility(View.GONE);
				holder.deleteBtn.setVisibility(View.GONE);
			} else {
				
				holder.checkDelete.setVisibility(View.VISIBLE);
				
			}
			
		} else {
			holder.checkDelete.setVisibility(View.GONE);
			holder.deleteBtn.setVisibility(View.GONE);
		}
		

		Boolean isMyComment = 
				listData.get(position).get("userId") != null && 
				listData.get(position).get("userId").equals("" 
						+ ConstantValue.snapUser.getUserId());
		
		// Replying is offered only on other users' comments. Their name and id go on the button
		// tags for the click handler.
		if (isMyComment) {
			
			holder.repBtn.setVisibility(View.GONE);
			
		} else {
			holder.repBtn.setVisibility(View.VISIBLE);
			
			holder.repBtn.setTag(R.id.userName, 
					listData.get(position).get("userName"));
			
			holder.repBtn.setTag(R.id.userId, 
					listData.get(position).get("userId"));
			
			holder.repBtn.setOnClickListener(new View.OnClickListener() {
				
				// The context must be a CommentActivity. The click resizes it, shows its reply
				// bar, and puts the target's name and numeric id on its repUsername view.
				@Override
				public void onClick(View v) {
					
					
					((CommentActivity) context).changeHeight();
					
					((CommentActivity) context).repLayout.setVisibility(View.VISIBLE);
					
					((CommentActivity) context).repUsername.setText((String)v.getTag(R.id.userName));
					((CommentActivity) context).repUsername.setTag(Long.valueOf((String)v.getTag(R.id.userId)));
					
				}
			});
		}
		
		
		// The reply-to line shows only when "toId" is present and is not the literal string
		// "null", and "toName" is present.
		if (listData.get(position).get("toId") != null && 
				!listData.get(position).get("toId").equals("null") &&
				listData.get(position).get("toName") != null) {
			holder.repLayout.setVisibility(View.VISIBLE);
			holder.repUsername.setText(listData.get(position).get("toName"));
		} else {
			holder.repLayout.setVisibility(View.GONE);
		}

		return convertView;

	}
	
	private int selectedPosition = 0;
	/**
	 * Removes the index saved by the last delete tap. It does not call notifyDataSetChanged.
	 */
	public void removeItem() {
		listData.remove(selectedPosition);
	}

	/**
	 * Avatar callback: when the view has been laid out, the bitmap is scaled to the view's size
	 * and then made round. When the view has no size yet, it is only made round.
	 */
	ImageLoadingListener imageLoadListener = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String arg0, View arg1) {}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {
			if (bitmap != null) {
				ImageView vi = (ImageView) arg1;
				int picWidth = vi.getWidth();
				int picHeight = vi.getHeight();
				if (picWidth > 0 && picHeight > 0) {
					ImageUtil imgUtil = new ImageUtil();
					bitmap = imgUtil.zoomImg(bitmap, picWidth, picHeight);
					bitmap = ImageUtil.toRoundBitmap(bitmap);
					vi.setImageBitmap(bitmap);

				} else {
					bitmap = ImageUtil.toRoundBitmap(bitmap);
					vi.setImageBitmap(bitmap);
				}
			}
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {

		}
	};

	/**
	 * Comment-photo callback targeting a 60dp box. Wide images go to ImageUtil.zoomImg with the
	 * 60dp width. For tall ones the width is scaled by 60dp over the height: at 180px for 60dp, a
	 * 400x800 bitmap gives 180/800 = 0.225, so newW = 90.
	 */
	ImageLoadingListener itemImageLoadListener_bag = new ImageLoadingListener() {
		@Override
		public void onLoadingStarted(String arg0, View arg1) {}

		@Override
		public void onLoadingFailed(String arg0, View arg1, FailReason arg2) {
		}

		@Override
		public void onLoadingComplete(String arg0, View arg1, Bitmap bitmap) {
			ImageView vi = (ImageView) arg1;
			int picWidth = Tool.dp2px(context, 60);

			int picHeight = Tool.dp2px(context, 60);

			Bitmap c = null;

			// A null or zero-sized bitmap clears the view instead.
			if (bitmap != null && bitmap.getWidth() > 0
					&& bitmap.getHeight() > 0) {

				if (bitmap.getWidth() > bitmap.getHeight()) {
					c = ImageUtil.zoomImg(bitmap, picWidth);
				} else {
					float scaleHeight = ((float) picHeight / bitmap.getHeight());
					int newW = (int) (bitmap.getWidth() * scaleHeight);
					c = ImageUtil.zoomImg(bitmap, newW);
				}
				vi.setImageBitmap(c);
			} else
				vi.setImageBitmap(null);
		}

		@Override
		public void onLoadingCancelled(String arg0, View arg1) {

		}
	};

	/**
	 * Inflates a new row on each call with no recycling. It hides the reply button, sets isHost
	 * and wires only the avatar and photo taps, with no delete controls.
	 */
	public View getHeadView(HashMap<String, String> headData) {

		View convertView = null;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = inflater.inflate(R.layout.comment_item,
				null);

		ImageView userImage = (ImageView) convertView
				.findViewById(R.comment.userImage);

		TextView userName = (TextView) convertView
				.findViewById(R.comment.userName);

		TextView text = (TextView) convertView
				.findViewById(R.comment.text);

		ImageView commentPhoto = (ImageView) convertView
				.findViewById(R.comment.commentPhoto);

		TextView time = (TextView) convertView.findViewById(R.comment.time);

		ImageView repBtn = (ImageView) convertView
				.findViewById(R.comment.repBtn);
		repBtn.setVisibility(View.GONE);

		// isHost is computed here from the header's "host", so the host-only delete rule depends
		// on this method having run.
		isHost = headData.get("host") != null && headData.get("host").equals("" + 
				ConstantValue.snapUser.getUserId());

		userName.setText(headData.get("userName"));

		if (headData.get("headUrl") != null) {
			imageLoader.displayImage(headData.get("headUrl"), userImage,
					imageLoadListener);
		} else {
			imageLoader.cancelDisplayTask(userImage);
			userImage.setImageBitmap(null);
		}

		userImage.setClickable(true);

		if (headData.get("userId") == null) {
			userImage.setTag(Long.valueOf(headData.get("host")));

		} else {
			userImage.setTag(Long.valueOf(headData.get("userId")));
		}

		userImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				long userId = (Long) v.getTag();

				Intent i = new Intent(context, OtherProfileActivity.class);

				i.putExtra("userId", userId);

				context.startActivity(i);

			}
		});

		if (headData.get("contentUrl") != null) {

			imageLoader.displayImage(
					headData.get("contentUrl"), commentPhoto,
					itemImageLoadListener_bag);

			commentPhoto.setTag((String) headData.get("contentUrl"));

			commentPhoto.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					final String path = (String) v.getTag();

					if (path != null) {
						BigImageDialog mBigImageDialog = new BigImageDialog(
								context, R.style.myDialogTheme3, path);
						mBigImageDialog.setCanceledOnTouchOutside(true);
						mBigImageDialog.setCancelable(true);
						mBigImageDialog.show();
					}

				}
			});

		} else
			commentPhoto.setImageBitmap(null);
	
		if (headData.get("content") != null) {
			text.setText(Tool.ImgtoText(context, emotionList, headData.get("content"), 40));
			text.setMovementMethod(LinkMovementMethod.getInstance());
		} else {
			text.setText("");
		}

		time.setText(headData.get("pubTime"));

		return convertView;
	}
	
	/**
	 * Written by the delete click and read by the runnable as the comment to cancel.
	 */
	private long selectedCommentId = 0;

	/**
	 * Sends message 6 first and message 7 last. In between it sends 8 when the service returns
	 * 200, 9 for any other result, 15 on NoNetWorkException and 3 on any other exception. Because
	 * close and the final message follow the try, they run after any Exception.
	 */
	private Runnable runnable = new Runnable() {

		@Override
		public void run() {
			myHandler.sendEmptyMessage(6);

			SnapServiceClient snapclient = new SnapServiceClient();

			try {

				SnapService.Client c = snapclient.open(context);
				
				int result = c.cancelCommentItemS(ConstantValue.snapUser.getUserId(),
						ConstantValue.snapUser.getSignature(), 
						selectedCommentId);
				
				if (result == 200) {
					myHandler.sendEmptyMessage(8);
				} else {
					myHandler.sendEmptyMessage(9);
				}

			} catch (NoNetWorkException e) {
				myHandler.sendEmptyMessage(15);
			} catch (Exception e) {

				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
			}

			snapclient.close();

			myHandler.sendEmptyMessage(7);
		}
	};

	/**
	 * Cached child views of one row, kept under a keyed tag on the row so findViewById runs only
	 * on inflation.
	 */
	private class GridHolder {

		ImageView userImage;

		TextView userName;

		TextView text;

		ImageView commentPhoto;

		TextView time;

		ImageView repBtn;
		
		ToggleButton checkDelete;

		ImageView deleteBtn;

		LinearLayout repLayout;
		
		TextView repUsername;
	}

}
