package com.solrafen.snappii.ui.view.PDFForms;

import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * The pages of a PDF form, one PdfPageView per page. A page view is made once and kept while
 * the form is open, so its fields stay when the pager takes it out of view; the listener hears
 * of each page view made.
 */
public class PdfFormPagerAdapter extends PagerAdapter {

    public interface Listener {
        void onPageCreated(PdfPageView pagePdfView);
    }

    private final String pageUrl;
    private final int pagesCount;
    private final Listener listener;
    /**
     * Keyed by 0-based position. Never emptied, so every page view once made stays until the
     * adapter goes.
     */
    private final SparseArray<PdfPageView> pages = new SparseArray<PdfPageView>();

    public PdfFormPagerAdapter(String pageUrl, int pagesCount, Listener listener) {
        this.pageUrl = pageUrl;
        this.pagesCount = pagesCount;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return pagesCount;
    }

    /** The view of the page at the 0-based position, or null when it was not made yet. */
    public PdfPageView getPageView(int position) {
        return pages.get(position);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        PdfPageView page = pages.get(position);
        boolean created = page == null;
        if (created) {
            // Page views take 1-based numbers, so position 0 is page 1.
            page = new PdfPageView(container.getContext(), pageUrl, position + 1);
            pages.put(position, page);
        }
        // A kept view may still sit in an old container. A view can have only one parent, so it is
        // taken out before being added.
        if (page.getParent() instanceof ViewGroup) {
            ((ViewGroup) page.getParent()).removeView(page);
        }
        container.addView(page);
        // Only new views are reported; the listener is not told again when a kept view comes back.
        if (created && listener != null) {
            listener.onPageCreated(page);
        }
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only detached. The view stays in pages for reuse.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
