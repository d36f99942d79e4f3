/*
 * Adapter that shows each GoodsMaterials as one goods_name row, with the goods text and the name,
 * amount, quantity and location from its materials object.
 */
package ca.solredor.staffapp;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class MaterialperGoods extends ArrayAdapter<GoodsMaterials> {
    private List<GoodsMaterials> rList=new ArrayList<>();
    private String TAG=MaterialperGoods.class.getName();

    public MaterialperGoods(Context context, int resource) {
        super(context, resource);
    }
    /**
     * Appends to both the adapter's own list, which its count uses, and rList, which getItem
     * reads, so positions line up when items come only through add.
     */
    @Override
    public void add(GoodsMaterials data){
        super.add(data);
        rList.add(data);
    }

    @Override
    public GoodsMaterials getItem(int index) {
        return rList.get(index);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent){
        GoodsMaterials data=this.getItem(position);
        View row;

        LayoutInflater inflator=(LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row=inflator.inflate(R.layout.goods_name,parent,false);
        try{
            TextView dDesc=(TextView)row.findViewById(R.id.dDesc);
            dDesc.setText(data.getGoods());
            TextView mName=(TextView)row.findViewById(R.id.mName);
            mName.setText(data.getMaterials().getString("mName"));
            TextView mAmount=(TextView)row.findViewById(R.id.mAmount);
            mAmount.setText(data.getMaterials().getString("mAmount"));
            TextView mQty=(TextView)row.findViewById(R.id.mQty);
            mQty.setText(data.getMaterials().getString("mQty"));
            TextView mLocation=(TextView)row.findViewById(R.id.mLocation);
            mLocation.setText(data.getMaterials().getString("mLocation"));

        }
        catch (Exception e){
            e.printStackTrace();

        }

        return row;
    }
}
