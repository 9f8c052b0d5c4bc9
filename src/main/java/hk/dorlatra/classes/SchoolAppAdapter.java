/*
 * Extends SimpleAdapter so rows built from string maps can also show colours and images loaded
 * from file paths, and report each row's id from its map. getView lets SimpleAdapter bind the from
 * and to columns first, then applies the extra keys bgColor, image, photo, inPicPath, outPicPath,
 * inTitle, inLate and outTitle when present. Each image is decoded on the calling thread from a
 * file path through MediaStore; a failure is logged and leaves that view as already bound.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import hk.dorlatra.parent.skhhcw.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SchoolAppAdapter extends SimpleAdapter {

    /**
     * The same list given to the superclass; data must be an ArrayList of maps with String values,
     * or the casts here and in the methods fail.
     */
    ArrayList _data;
    Context ctx;

    public SchoolAppAdapter(Context context, List<? extends Map<String, ?>> data,
                            int resource, String[] from, int[] to) {
        super(context, data, resource, from, to);

        _data = (ArrayList) data;
        ctx = context;
    }

    @Override
    public long getItemId(int position) {
        // Each map needs a numeric id, since Long.valueOf throws NumberFormatException on a
        // missing or non-numeric value.
        HashMap<String, String> map = (HashMap<String, String>) _data.get(position);
        Log.i(this.toString(), "item id=" + map.get("id"));
        return Long.valueOf(map.get("id"));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = super.getView(position, convertView, parent);
        HashMap<String, String> map = (HashMap<String, String>) _data
                .get(position);


        // bgColor must be a string Color.parseColor accepts, such as #RRGGBB, and the layout must
        // contain R.id.bgColor; its text is cleared so only the colour shows.
        if (map.get("bgColor") != null) {

            TextView tv = (TextView) v.findViewById(R.id.bgColor);
            tv.setBackgroundColor(Color.parseColor(map.get("bgColor")));
            tv.setText("");
        }

        // A digits-only value is taken as a resource id rather than a path and is not loaded here;
        // any other value is read as a file path.
        if (map.get("image") != null && (!map.get("image").matches("\\d+?") )) {

            try {
                Bitmap myBitmap = MediaStore.Images.Media.getBitmap(this.ctx.getContentResolver(), Uri.fromFile(new File(map.get("image"))));
                ImageView myImage = (ImageView) v.findViewById(R.id.ItemImage);

                myImage.setImageBitmap(myBitmap);
            } catch (Exception e) {
                Log.d("schoolapp-log", "getImage Error from: " + map.get("image"), e);
            }
        }

        // Uses the same ItemImage view as image and runs after it, so photo wins when both keys
        // are set.
        if (map.get("photo") != null) {
            try {
                Bitmap myBitmap = MediaStore.Images.Media.getBitmap(this.ctx.getContentResolver(), Uri.fromFile(new File(map.get("photo"))));
                ImageView myImage = (ImageView) v.findViewById(R.id.ItemImage);
                myImage.setImageBitmap(myBitmap);
            } catch (Exception e) {
                Log.d("schoolapp-log", "getImage Error from: " + map.get("photo"), e);
            }
        }


        // inPicPath and outPicPath each need their own view id in the row layout.
        if (map.get("inPicPath") != null) {
            try {
                Bitmap myBitmap = MediaStore.Images.Media.getBitmap(this.ctx.getContentResolver(), Uri.fromFile(new File(map.get("inPicPath"))));
                ImageView myImage = (ImageView) v.findViewById(R.id.inPicPath);
                myImage.setImageBitmap(myBitmap);
            } catch (Exception e) {
                Log.d("schoolapp-log", "getImage Error from: " + map.get("inPicPath"), e);
            }
        }

        if (map.get("outPicPath") != null) {
            try {
                Bitmap myBitmap = MediaStore.Images.Media.getBitmap(this.ctx.getContentResolver(), Uri.fromFile(new File(map.get("outPicPath"))));
                ImageView myImage = (ImageView) v.findViewById(R.id.outPicPath);
                myImage.setImageBitmap(myBitmap);
            } catch (Exception e) {
                Log.d("schoolapp-log", "getImage Error from: " + map.get("outPicPath"), e);
            }
        }


        // Each text key needs its matching view in the layout, or findViewById gives null and
        // setText throws.
        if (map.get("inTitle") != null) {
            TextView tv = (TextView) v.findViewById(R.id.inTitle);
            tv.setText(map.get("inTitle"));
        }

        if (map.get("inLate") != null) {
            TextView tv = (TextView) v.findViewById(R.id.inLate);
            tv.setText(map.get("inLate"));
        }

        if (map.get("outTitle") != null) {
            TextView tv = (TextView) v.findViewById(R.id.outTitle);
            tv.setText(map.get("outTitle"));
        }


        return v;
    }


}
