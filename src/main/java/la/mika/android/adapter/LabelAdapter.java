/*
 * Binds a list of string maps to label_item rows. The labelId value chooses between a bare index
 * row and a name row, and a canDelete value of "true" adds a delete icon. Tapping that icon edits
 * listData in place, calls one of three LabelSetActivity methods chosen by type, and redraws the
 * adapter, so the context must be a LabelSetActivity for deletes to work.
 */
package la.mika.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import la.mika.android.R;
import la.mika.android.activity.LabelSetActivity;

public class LabelAdapter extends BaseAdapter {
	
	 private class GridHolder     
	{  
		 LinearLayout label_item_lay;
		 TextView label_item_index;
		 TextView label_item_name;
		 ImageView label_item_delete;
	}  
	/**
	 * Kept by reference, so removals made in the delete handler also change the caller's list.
	 */
	private ArrayList<HashMap<String, String>> listData;
	private GridHolder holder;  
	private Context context ; 
	private LayoutInflater inflater;  
	/**
	 * Selects the delete callback: 1 calls bufferMemory, 2 calls bufferMemoryAddressRemove, and
	 * any other value calls bufferMemoryDefineRemove.
	 */
	private int type;	
	public LabelAdapter (Context context,ArrayList<HashMap<String, String>> listData, int type){
      this.context = context;
      this.listData  = listData;
      this.type = type;
	  inflater = LayoutInflater.from(context);  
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
	public View getView(final int position, View convertView, ViewGroup parent) {
		// A new holder is built on every call, but it is only filled when a view is inflated;
		// recycled views switch to the holder stored in their tag.
		holder =new GridHolder(); 
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.label_item, null);
			holder.label_item_index = (TextView) convertView.findViewById(R.label.label_item_index);
			holder.label_item_name = (TextView) convertView.findViewById(R.label.label_item_name);
			holder.label_item_delete = (ImageView) convertView.findViewById(R.label.label_item_delete);
			holder.label_item_lay = (LinearLayout) convertView.findViewById(R.label.label_item_lay);
			convertView.setTag(holder);
		}else {
			holder = (GridHolder) convertView.getTag();
		}
		
		//设置显示标签index
		if (listData.get(position).get("labelId") != null ){
			
				// labelId "0" marks an index row, where only the index text shows and the name
				// block is hidden.
				if (listData.get(position).get("labelId").equals("0")){
					holder.label_item_lay.setVisibility(View.GONE);
					holder.label_item_index.setVisibility(View.VISIBLE);
					holder.label_item_index.setText(listData.get(position).get("labelName"));
				}else if(listData.get(position).get("labelId").equals("-1")){
					//判断是否显示添加标签
					holder.label_item_lay.setVisibility(View.VISIBLE);
					holder.label_item_index.setVisibility(View.GONE);
					holder.label_item_delete.setVisibility(View.GONE);
					holder.label_item_name.setText(listData.get(position).get("labelName"));
				}else{
					holder.label_item_lay.setVisibility(View.VISIBLE);
					holder.label_item_index.setVisibility(View.GONE);
					holder.label_item_delete.setVisibility(View.GONE);
					holder.label_item_name.setText(listData.get(position).get("labelName"));
					}
		}
		//设置删除标签
		if(listData.get(position).get("canDelete") != null && listData.get(position).get("canDelete").equals("true")){
			holder.label_item_delete.setVisibility(View.VISIBLE);
			// The position is written on every bind, so a recycled view's click handler removes
			// the row it now shows.
			holder.label_item_delete.setTag(position);
			holder.label_item_delete.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int position = (Integer) v.getTag();
					HashMap<String, String> temp =listData.get(position);
					listData.remove(position);
					// After the removal, if the second entry is an index row, the first entry is
					// dropped. For example, [index A, x, index B] with x deleted becomes [index A,
					// index B] and then [index B].
					if (listData.size() > 1){
						if (listData.get(1).get("labelId").equals("0")){
							listData.remove(0);
						}
					}
					// temp, the removed map, is passed to the address and define callbacks; type 1
					// passes nothing.
					if (type == 1){
						//self
					  ((LabelSetActivity) context).bufferMemory();
					  LabelAdapter.this.notifyDataSetChanged(); 
					}else if (type  == 2){
						//address
						((LabelSetActivity) context).bufferMemoryAddressRemove(temp);
						LabelAdapter.this.notifyDataSetChanged(); 
					}else{
						//define
						((LabelSetActivity) context).bufferMemoryDefineRemove(temp);
						LabelAdapter.this.notifyDataSetChanged(); 
					}
				} 
			});
		}else{
			// Hidden explicitly so a recycled row that showed a delete icon does not keep it.
			holder.label_item_delete.setVisibility(View.GONE);
		}
		
		return convertView;
	}
	

}
