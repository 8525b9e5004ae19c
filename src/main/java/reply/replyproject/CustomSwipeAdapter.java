/*
 * Supplies three intro pages to a ViewPager, each inflated from mainpageslider with an icon, a
 * caption and radio buttons. instantiateItem builds and attaches the page for a position,
 * destroyItem detaches it, and isViewFromObject matches the returned root view back to its page.
 */
package reply.replyproject;

import android.content.Context;
import android.graphics.Typeface;
import android.support.constraint.ConstraintLayout;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

public class CustomSwipeAdapter extends PagerAdapter {

    /**
     * Indexed by position alongside string_resources and the three radio buttons, so all of them
     * must hold the same count; getCount reads only this array.
     */
    private int[] image_resources = {R.drawable.slideoneicon, R.drawable.slidetwoicon,
    R.drawable.slidethreeicon};

    private String[] string_resources = {"Fun One on One conversations",
            "Send message and wait for a response",
            "Build up your friend community"};
    private Context ctxt;
    private LayoutInflater layoutInflator;
    private Typeface msyi;
    private RadioButton rdSlideOne, rdSlideTwo, rdSlideThree;

    public CustomSwipeAdapter ( Context ctxt ) {
        this.ctxt = ctxt;
    }

    @Override
    public int getCount () {
        return image_resources.length;
    }

    @Override
    public boolean isViewFromObject ( View view, Object object ) {
        // Requires the root of mainpageslider to be a ConstraintLayout, or this cast and the one
        // in destroyItem throw.
        return view == ( ConstraintLayout ) object;
    }

    @Override
    public Object instantiateItem ( ViewGroup container, int position ) {
        layoutInflator = ( LayoutInflater ) ctxt.getSystemService ( Context.LAYOUT_INFLATER_SERVICE );
        View item_view = layoutInflator.inflate ( R.layout.mainpageslider, container, false );

        ImageView slideImgages = ( ImageView ) item_view.findViewById ( R.id.imgSlides );

        TextView txtSlideText = ( TextView ) item_view.findViewById ( R.id.txtSlideText );

        rdSlideOne = ( RadioButton ) item_view.findViewById ( R.id.rdSlideOne );
        rdSlideTwo = ( RadioButton ) item_view.findViewById ( R.id.rdSlideTwo );
        rdSlideThree = ( RadioButton ) item_view.findViewById ( R.id.rdSlideThree );

        RadioButton[] rdRadioButtonArray = {rdSlideOne, rdSlideTwo, rdSlideThree};

        // Each page has its own buttons and checks the one at its own position, e.g. page 1 checks
        // rdSlideTwo; position must stay within 0 to 2.
        rdRadioButtonArray[position].setChecked(true);

        slideImgages.setImageResource ( image_resources[position] );

        txtSlideText.setText ( string_resources[position] );

        container.addView ( item_view );

        // Loaded again for every page built.
        msyi = Typeface.createFromAsset ( ctxt.getAssets (), "fonts/msyi.ttf" );

        txtSlideText.setTypeface ( msyi );

        return item_view;
    }

    @Override
    public void destroyItem ( ViewGroup container, int position, Object object ) {
        container.removeView ( ( ConstraintLayout ) object );
    }

}
