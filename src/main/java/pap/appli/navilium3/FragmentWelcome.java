/*
 * One page of a welcome walkthrough hosted in ActivityWelcome's pager. The "index" argument picks
 * a screenshot and a caption from two parallel arrays. A layout listener grows or shrinks the
 * caption until it fits a band of the page height. The previous and next buttons move the host's
 * pager, and on the last page the next button closes the activity.
 */
package pap.appli.navilium3;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class FragmentWelcome extends Fragment {

    public static final String ARG_INDEX = "index";

    /**
     * Parallel to contentImages: entry i describes screenshot i, so both arrays must keep the same
     * length and order.
     */
    private static final String[] contentTexts = new String[] {
            "Voici comment faire vos premiers pas sur l'application. Le menu déroulant vous permet de naviguer entre les pages principales: accueil, recherche, carte, envoi, profil...",

            "Dans la partie Recherche, saisissez une adresse ou un parcours autour duquel rechercher des photos. Vous pouvez préciser une période historique, ou cibler par centres d'intérêts...",
            "Voici la carte avec un exemple de résultat de recherche. Navilium a trouvé une photo de Grenoble en rapport avec le mot \"char\" datant de 1944. A vous de jouer!",

            "En cliquant sur une photo miniature, vous pouvez la visualiser en grand avec plus d'informations. Vous y retrouverez peut-être les commentaires de vos amis devant un souvenir commun!",
            "Pour mettre en ligne une photo, cliquez sur l’icône photo et choisissez votre image! Précisez la date et le lieu, ajoutez un titre, et postez! Ca y est, vous êtes un pro! Bon voyage sur Navilium!"
    };

    private static final int[] contentImages = new int[] {
            R.drawable.help_screen_1,
            R.drawable.help_screen_2, R.drawable.help_screen_3,
            R.drawable.help_screen_4, R.drawable.help_screen_5
    };

    public int pageIndex;

    /**
     * Derived from the image array; index NUM_PAGES - 1 is the page whose next button closes the
     * activity.
     */
    public static int NUM_PAGES = contentImages.length;

    /**
     * Caption size in sp, changed by one step per layout pass.
     */
    private int textSize = 18;
    /**
     * Remembering the last height lets the listener skip passes where the caption did not change,
     * which ends the resizing once the size settles.
     */
    private int lastMeasuredHeight = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View rootView = inflater.inflate(R.layout.fragment_welcome_page, container, false);

        // A missing argument means page 0; an index outside 0..NUM_PAGES-1 would throw when the
        // arrays are read.
        pageIndex = getArguments().getInt(ARG_INDEX, 0);

        ((ImageView) rootView.findViewById(R.id.img_image)).setImageResource(contentImages[pageIndex]);

        final TextView lbl_text = rootView.findViewById(R.id.lbl_text);
        lbl_text.setText(contentTexts[pageIndex]);
        // Each resize triggers another layout pass, so this converges step by step: with a 1000 px
        // page and a 250 px caption, size goes 18 to 19; if the caption is then 280 px it goes to
        // 20, and so on until its height lands between 300 and 450 px and stops changing.
        lbl_text.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                if(lbl_text.getMeasuredHeight() == lastMeasuredHeight)
                    return;
                lastMeasuredHeight = lbl_text.getMeasuredHeight();
                // Both bounds are checked separately, but since 0.3 < 0.45 at most one can apply
                // per pass.
                if(lastMeasuredHeight < rootView.getMeasuredHeight() * 0.3) {
                    textSize++;
                    lbl_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                }
                if(lastMeasuredHeight > rootView.getMeasuredHeight() * 0.45) {
                    textSize--;
                    lbl_text.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
                }
            }
        });

        Button prevButton = rootView.findViewById(R.id.btn_prevPage);
        if(pageIndex == 0) {
            // INVISIBLE rather than GONE keeps the button's space, so the layout matches the other
            // pages.
            prevButton.setVisibility(View.INVISIBLE);
        }
        else {
            Utils.applyFontToAll(prevButton, Utils.getFontNavilium(getContext()));
            // The cast assumes the host activity is ActivityWelcome.
            prevButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityWelcome) getActivity()).pager.setCurrentItem(pageIndex - 1, true);
                }
            });
        }

        Button nextButton = rootView.findViewById(R.id.btn_nextPage);
        if(pageIndex == NUM_PAGES - 1) {
            // The closing button keeps its default font, since applyFontToAll runs only in the
            // other branch.
            nextButton.setText("X");
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
        else {
            Utils.applyFontToAll(nextButton, Utils.getFontNavilium(getContext()));
            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((ActivityWelcome) getActivity()).pager.setCurrentItem(pageIndex + 1, true);
                }
            });
        }

        return rootView;
    }
}
