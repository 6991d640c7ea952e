/*
 * Shows one tour page, a message and an image, read back from the fragment arguments when the view
 * is built.
 */
package be.mt.corelib.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import be.mt.cherry.R;

public class TourPageFragment extends Fragment {
    private String mMessage = "";
    private int mImageResource = 0;

    /**
     * The framework rebuilds fragments through this no-argument constructor; the message and the
     * image then come back from the arguments.
     */
    public TourPageFragment(){}

    /**
     * Stores the values in fields and in the argument bundle under "message" and "image", so a
     * fragment rebuilt through the no-argument constructor gets them back.
     */
    public TourPageFragment(String message, int imageResource) {
        mMessage = message;
        mImageResource = imageResource;
        Bundle args = new Bundle();
        args.putString("message", message);
        args.putInt("image", imageResource);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tour_page_fragment, container, false);
        // Arguments override the fields; a fragment made with no arguments shows an empty message
        // and image resource 0.
        if (getArguments() != null) {
            mMessage = getArguments().getString("message");
            mImageResource = getArguments().getInt("image");
        }

        TextView txtTourInfo = (TextView) view.findViewById(R.id.message);
        txtTourInfo.setText(mMessage);

        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageResource(mImageResource);
        return view;
    }
}
