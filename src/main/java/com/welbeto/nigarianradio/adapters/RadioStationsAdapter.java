/*
 * Feeds a ListView with rows of four radio stations interleaved with advert rows. The constructor
 * and setData group the stations into four-slot arrays and reserve one advert slot per two station
 * rows. getItemViewType puts an advert at every third position from 2, cycling AdMob, Facebook,
 * Flurry and WebView advert slots over twelve positions. getView turns a list position into a
 * station row index or a per-provider advert index, and taps flow back through
 * OnStationClickListener. setState stores each station's connection state, so the next redraw
 * picks its background.
 */
package com.welbeto.nigarianradio.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welbeto.nigarianradio.R;
import com.welbeto.nigarianradio.data.Advert;
import com.welbeto.nigarianradio.data.Station;
import com.welbeto.nigarianradio.data.StationDataHelper;
import com.welbeto.nigarianradio.data.StationsData;
import com.welbeto.nigarianradio.utils.AppUtils;
import com.welbeto.nigarianradio.utils.BannerFragment;
import com.welbeto.nigarianradio.utils.GoogleAdsHelper;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * JavaScript is turned on for the advert WebViews so their HTML scripts run.
 */
@SuppressLint({"SetJavaScriptEnabled"})
public class RadioStationsAdapter extends BaseAdapter {
    // Display states kept per station by setState; getView maps each one to a background drawable.
    public static final int STATION_CONNECTED = 1;
    public static final int STATION_DISCONNECTED = 2;
    public static final int STATION_NOT_SELECTED = 0;
    // Slots per row; fillStationGroup, getView and setState all assume this matches the four
    // station views in item_four_station.
    public static final int STATION_PER_ROW = 4;
    // View types returned by getItemViewType. VIEW_TYPE_COUNT must exceed the largest type, 4,
    // because ListView keeps one recycle bin per type.
    public static final int VIEW_TYPE_ADMOB = 1;
    public static final int VIEW_TYPE_ADVERT = 3;
    public static final int VIEW_TYPE_COUNT = 5;
    public static final int VIEW_TYPE_FACEBOOKADS = 2;
    public static final int VIEW_TYPE_Flurry = 4;
    public static final int VIEW_TYPE_STATIONS = 0;
    // Number of advert positions mixed into the list: half the station row count, rounded down.
    // getCount adds it to the row count.
    private int adsCount;
    private Context mContext;
    private StationsData mData;
    private OnStationClickListener mListener;
    // One array per station row; the last array has null slots when the station count is not a
    // multiple of four.
    private ArrayList<StationWithState[]> stationGroup;

    // Implemented by the host to react to taps; the listeners built in getView call it only when
    // one is set.
    public interface OnStationClickListener {
        void onAdClick(int position, String advertId, String adScript);

        void onStationClick(Station station);
    }

    public RadioStationsAdapter(Context context, StationsData data) {
        this.mContext = context;
        initialize(data);
    }

    public void setOnStationClickListener(OnStationClickListener listener) {
        this.mListener = listener;
    }

    // Regroups the stations and redraws; every station's state starts over as
    // STATION_NOT_SELECTED.
    public void setData(StationsData data) {
        initialize(data);
        notifyDataSetChanged();
    }

    // Resets all grouping state, so null data leaves an empty list with a count of zero.
    private void initialize(StationsData data) {
        this.mData = data;
        this.adsCount = 0;
        this.stationGroup = new ArrayList<>();
        if (data != null) {
            fillStationGroup();
        }
    }

    // Example: 10 stations give ceil(10 / 4.0) = 3 rows. The last row holds stations 8 and 9, with
    // slots 2 and 3 left null, and adsCount is 3 / 2 = 1.
    private void fillStationGroup() {
        for (int i = 0; i < ((int) Math.ceil(this.mData.getStations().size() / 4.0f)); i++) {
            StationWithState[] array = new StationWithState[STATION_PER_ROW];
            for (int j = 0; j < STATION_PER_ROW && (i * STATION_PER_ROW) + j < this.mData.getStations().size(); j++) {
                array[j] = new StationWithState();
                array[j].station = this.mData.getStations().get((i * STATION_PER_ROW) + j);
                array[j].state = STATION_NOT_SELECTED;
            }
            this.stationGroup.add(array);
        }
        this.adsCount = this.stationGroup.size() / 2;
    }

    @Override
    public int getCount() {
        // Example: 6 rows plus 3 advert slots give 9 positions, with adverts at 2, 5 and 8. With 3
        // rows and 1 advert, stations sit at 0, 1 and 3 and the advert at 2.
        return this.stationGroup.size() + this.adsCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Java's remainder keeps the sign, so positions 0 and 1 give -2 and -1 and fall through to
        // stations. From position 2, every third position is an advert, and (position - 2) % 12
        // picks the provider: 2 AdMob, 5 Facebook, 8 Flurry, 11 WebView advert, repeating from 14.
        if ((position - 2) % 3 == 0) {
            switch ((position - 2) % 12) {
                case 0:
                    return VIEW_TYPE_ADMOB;
                case 3:
                    return VIEW_TYPE_FACEBOOKADS;
                case 6:
                    return VIEW_TYPE_Flurry;
                default:
                    return VIEW_TYPE_ADVERT;
            }
        }
        return VIEW_TYPE_STATIONS;
    }

    @Override
    public int getViewTypeCount() {
        return VIEW_TYPE_COUNT;
    }

    @Override
    public Object getItem(int position) {
        return this.stationGroup.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    @SuppressLint({"InflateParams", "NewApi"})
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        int type = getItemViewType(position);
        switch (type) {
            case VIEW_TYPE_STATIONS:
                // The twelve child views are looked up only when a row is inflated; a recycled row
                // takes them back from its tag.
                if (convertView == null) {
                    holder = new ItemViewHolder();
                    convertView = ((LayoutInflater) this.mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_four_station, null);
                    holder.stationContainer = new LinearLayout[STATION_PER_ROW];
                    holder.stationImageView = new ImageView[STATION_PER_ROW];
                    holder.stationTitleView = new TextView[STATION_PER_ROW];
                    holder.stationTitleView[0] = convertView.findViewById(R.id.station_1_title);
                    holder.stationTitleView[1] = convertView.findViewById(R.id.station_2_title);
                    holder.stationTitleView[2] = convertView.findViewById(R.id.station_3_title);
                    holder.stationTitleView[3] = convertView.findViewById(R.id.station_4_title);
                    holder.stationImageView[0] = convertView.findViewById(R.id.station_1_image);
                    holder.stationImageView[1] = convertView.findViewById(R.id.station_2_image);
                    holder.stationImageView[2] = convertView.findViewById(R.id.station_3_image);
                    holder.stationImageView[3] = convertView.findViewById(R.id.station_4_image);
                    holder.stationContainer[0] = convertView.findViewById(R.id.station_1_item);
                    holder.stationContainer[1] = convertView.findViewById(R.id.station_2_item);
                    holder.stationContainer[2] = convertView.findViewById(R.id.station_3_item);
                    holder.stationContainer[3] = convertView.findViewById(R.id.station_4_item);
                    convertView.setTag(holder);
                } else {
                    holder = (ItemViewHolder) convertView.getTag();
                }
                // Every slot is rebound because convertView may have shown another row. Null slots
                // become INVISIBLE, which still takes up layout space.
                for (int i = 0; i < STATION_PER_ROW; i++) {
                    if (this.stationGroup.get(getStationRowPosition(position))[i] != null) {
                        StationWithState stationWithState = this.stationGroup.get(getStationRowPosition(position))[i];
                        holder.stationContainer[i].setVisibility(View.VISIBLE);
                        holder.stationTitleView[i].setText(stationWithState.station.getTitle());
                        // The logo value is appended to a fixed upload URL and loaded with the
                        // loader's default display options.
                        ImageLoader.getInstance().displayImage("https://media.example/uploads/" + stationWithState.station.getLogo(), holder.stationImageView[i]);
                        // A new listener per bind carries this slot's current station, so a
                        // recycled view never reports the station it showed before.
                        holder.stationContainer[i].setOnClickListener(new StationOnClickListener(stationWithState.station));
                        if (stationWithState.state == STATION_NOT_SELECTED) {
                            holder.stationContainer[i].setBackgroundResource(R.drawable.bg_station);
                        } else if (stationWithState.state == STATION_CONNECTED) {
                            holder.stationContainer[i].setBackgroundResource(R.drawable.bg_station_active);
                        } else if (stationWithState.state == STATION_DISCONNECTED) {
                            holder.stationContainer[i].setBackgroundResource(R.drawable.bg_station_inactive);
                        }
                    } else {
                        holder.stationContainer[i].setVisibility(View.INVISIBLE);
                    }
                }
                break;
            case VIEW_TYPE_ADMOB:
                // AdMob and Flurry slots ignore convertView and take whatever view GoogleAdsHelper
                // returns for the slot index.
                convertView = GoogleAdsHelper.getInstance(this.mContext).getAdView(getAdMobPosition(position));
                break;
            case VIEW_TYPE_FACEBOOKADS:
                // The Facebook slot first takes BannerFragment's view for its cycle index.
                convertView = BannerFragment.getInstance(this.mContext).getAdView(getFacebookAdPosition(position));
                // When the banner is not loaded and there are adverts, a fresh WebView advert is
                // built each time in place of the banner, so a recycled view is not reused.
                if (!BannerFragment.getInstance(this.mContext).isLoaded() && hasAdverts()) {
                    AdvertViewHolder advertFacebookViewHolder = new AdvertViewHolder();
                    advertFacebookViewHolder.advertParent = new LinearLayout(this.mContext);
                    advertFacebookViewHolder.advertParent.setGravity(Gravity.CENTER);
                    AbsListView.LayoutParams adFacebookParentlp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                    advertFacebookViewHolder.advertParent.setLayoutParams(adFacebookParentlp);
                    advertFacebookViewHolder.advertView = new WebView(this.mContext);
                    LinearLayout.LayoutParams adFacebookViewlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, this.mContext.getResources().getDimensionPixelSize(R.dimen.adview_height));
                    adFacebookViewlp.gravity = Gravity.CENTER;
                    adFacebookViewlp.leftMargin = this.mContext.getResources().getDimensionPixelSize(R.dimen.padding_medium);
                    adFacebookViewlp.rightMargin = this.mContext.getResources().getDimensionPixelSize(R.dimen.padding_medium);
                    advertFacebookViewHolder.advertView.setLayoutParams(adFacebookViewlp);
                    advertFacebookViewHolder.advertParent.addView(advertFacebookViewHolder.advertView);
                    advertFacebookViewHolder.advertView.getSettings().setJavaScriptEnabled(true);
                    advertFacebookViewHolder.advertView.setBackgroundColor(Color.TRANSPARENT);
                    convertView = advertFacebookViewHolder.advertParent;
                    convertView.setTag(advertFacebookViewHolder);
                    advertFacebookViewHolder.advertView.setOnTouchListener(new AdvertOnTouchListener(getFacebookAdPosition(position), getFacebookAdvert(position)));
                    advertFacebookViewHolder.advertView.loadData(AppUtils.getDecodedUrl(getFacebookAdvert(position).getAddscript()), "text/html", "utf-8");
                }
                break;
            case VIEW_TYPE_ADVERT:
                AdvertViewHolder advertViewHolder;
                // Only a fresh row builds the WebView container. The WebView is centred,
                // adview_height tall, with medium side margins and a transparent background.
                if (convertView == null) {
                    advertViewHolder = new AdvertViewHolder();
                    advertViewHolder.advertParent = new LinearLayout(this.mContext);
                    advertViewHolder.advertParent.setGravity(Gravity.CENTER);
                    AbsListView.LayoutParams adParentlp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
                    advertViewHolder.advertParent.setLayoutParams(adParentlp);
                    advertViewHolder.advertView = new WebView(this.mContext);
                    LinearLayout.LayoutParams adViewlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, this.mContext.getResources().getDimensionPixelSize(R.dimen.adview_height));
                    adViewlp.gravity = Gravity.CENTER;
                    adViewlp.leftMargin = this.mContext.getResources().getDimensionPixelSize(R.dimen.padding_medium);
                    adViewlp.rightMargin = this.mContext.getResources().getDimensionPixelSize(R.dimen.padding_medium);
                    advertViewHolder.advertView.setLayoutParams(adViewlp);
                    advertViewHolder.advertParent.addView(advertViewHolder.advertView);
                    advertViewHolder.advertView.getSettings().setJavaScriptEnabled(true);
                    advertViewHolder.advertView.setBackgroundColor(Color.TRANSPARENT);
                    convertView = advertViewHolder.advertParent;
                    convertView.setTag(advertViewHolder);
                } else {
                    advertViewHolder = (AdvertViewHolder) convertView.getTag();
                }
                // The touch listener and HTML are set again even on a recycled view, because the
                // view may have last shown a different advert. With no adverts the row stays empty.
                if (hasAdverts()) {
                    advertViewHolder.advertView.setOnTouchListener(new AdvertOnTouchListener(getAdvertPosition(position), getAdvert(position)));
                    advertViewHolder.advertView.loadData(AppUtils.getDecodedUrl(getAdvert(position).getAddscript()), "text/html", "utf-8");
                }
                break;
            case VIEW_TYPE_Flurry:
                convertView = GoogleAdsHelper.getInstance(this.mContext).getAdView(getflurryPosition(position));
                break;
        }
        return convertView;
    }

    // Sets the requested state on the station with a matching id and resets every other station to
    // STATION_NOT_SELECTED; a null station resets them all. If the matching station already holds
    // that state, the list is not redrawn, and the break there ends only the scan of that row. Ids
    // are compared by content, so the station passed in need not be the same object.
    public void setState(Station station, int state) {
        boolean shouldUpdateList = true;
        for (StationWithState[] stationWithState : this.stationGroup) {
            for (int i = 0; i < STATION_PER_ROW; i++) {
                if (stationWithState[i] != null) {
                    if (station != null) {
                        if (station.getId().contentEquals(stationWithState[i].station.getId())) {
                            if (stationWithState[i].state == state) {
                                shouldUpdateList = false;
                                break;
                            } else {
                                stationWithState[i].state = state;
                            }
                        } else {
                            stationWithState[i].state = STATION_NOT_SELECTED;
                        }
                    } else {
                        stationWithState[i].state = STATION_NOT_SELECTED;
                    }
                }
            }
        }
        if (shouldUpdateList) {
            notifyDataSetChanged();
        }
    }

    private static class AdvertViewHolder {
        LinearLayout advertParent;
        WebView advertView;

        private AdvertViewHolder() {
        }
    }

    // Adverts come from StationDataHelper's current data, not from mData, so the advert count is
    // independent of the stations shown.
    private boolean hasAdverts() {
        return !StationDataHelper.getInstance(this.mContext).getStationData().getAdverts().isEmpty();
    }

    private Advert getAdvert(int position) {
        List<Advert> ads = StationDataHelper.getInstance(this.mContext).getStationData().getAdverts();
        // The index wraps modulo the advert count, so adverts repeat once there are more slots
        // than adverts. getView calls this only when there are adverts.
        return ads.get(getAdvertPosition(position) % ads.size());
    }

    // Wraps the same way as getAdvert, keyed by the Facebook cycle index. With 2 adverts, position
    // 17 (index 1) shows advert 1, and position 29 (index 2) shows advert 0.
    private Advert getFacebookAdvert(int position) {
        List<Advert> ads = StationDataHelper.getInstance(this.mContext).getStationData().getAdverts();
        return ads.get(getFacebookAdPosition(position) % ads.size());
    }

    // Position 2 gives 0 and 14 gives 1; any position that is not an AdMob slot gives -1.
    public int getAdMobPosition(int position) {
        if ((position - 2) % 12 == 0) {
            return (position - 2) / 12;
        }
        return -1;
    }

    // Position 5 gives 0 and 17 gives 1; any other position gives -1.
    public int getFacebookAdPosition(int position) {
        if ((position - 2) % 12 == 3) {
            return (position - 2) / 12;
        }
        return -1;
    }

    // Position 11 gives 0 and 23 gives 1; any other position gives -1. A -1 would make a negative
    // index in getAdvert, so getAdvert is called only for advert slots.
    public int getAdvertPosition(int position) {
        if ((position - 2) % 12 == 9) {
            return (position - 2) / 12;
        }
        return -1;
    }

    // Flurry slots are numbered from 5: position 8 gives 5 and position 20 gives 6. The result
    // goes to the same GoogleAdsHelper.getAdView as the AdMob indices.
    public int getflurryPosition(int position) {
        if ((position - 2) % 12 == 6) {
            return ((position - 2) / 12) + 5;
        }
        return -1;
    }

    // Each array is indexed by slot 0 to 3, matching the station_1 to station_4 views.
    private static class ItemViewHolder {
        LinearLayout[] stationContainer;
        ImageView[] stationImageView;
        TextView[] stationTitleView;

        private ItemViewHolder() {
        }
    }

    // Holds the station bound to one slot at bind time and forwards taps on it to the listener.
    private class StationOnClickListener implements View.OnClickListener {
        Station station;

        public StationOnClickListener(Station station) {
            this.station = station;
        }

        @Override
        public void onClick(View v) {
            if (RadioStationsAdapter.this.mListener != null) {
                RadioStationsAdapter.this.mListener.onStationClick(this.station);
            }
        }
    }

    // Subtracts the advert slots before the position, of which there are ceil((position - 2) / 3)
    // past position 2. Example: 7 has ceil(5 / 3) = 2 adverts before it (2 and 5), so it shows row
    // 5. Positions 0 and 1 map to rows 0 and 1, and advert positions give -1.
    public int getStationRowPosition(int position) {
        if ((position - 2) % 3 != 0) {
            return position - (position - 2 > 0 ? (int) Math.ceil((position - 2) / 3.0f) : 0);
        }
        return -1;
    }

    // Tells a tap from a drag on an advert WebView and reports taps through onAdClick. A new
    // instance is made on each bind and keeps its finger state between events.
    private class AdvertOnTouchListener implements View.OnTouchListener {
        public static final int FINGER_DRAGGING = 2;
        public static final int FINGER_RELEASED = 0;
        public static final int FINGER_TOUCHED = 1;
        public static final int FINGER_UNDEFINED = 3;
        /**
         * In milliseconds: a gesture that ends sooner counts as a tap even if it moved.
         */
        private static final int MAX_CLICK_DURATION = 200;
        private int fingerState = FINGER_RELEASED;
        Advert advert;
        int position;
        private long startClickTime;

        public AdvertOnTouchListener(int position, Advert advert) {
            this.advert = advert;
            this.position = position;
        }

        @Override
        @SuppressLint({"ClickableViewAccessibility"})
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A down that arrives while a previous gesture never reached up or cancel
                    // marks the state as undefined.
                    this.startClickTime = Calendar.getInstance().getTimeInMillis();
                    if (this.fingerState == FINGER_RELEASED) {
                        this.fingerState = FINGER_TOUCHED;
                    } else {
                        this.fingerState = FINGER_UNDEFINED;
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    // Example: down, move and up 150 ms later is a tap; down, move and up 300 ms
                    // later is a drag and reports nothing. A gesture that never moved is a tap
                    // however long it lasts.
                    long clickDuration = Calendar.getInstance().getTimeInMillis() - this.startClickTime;
                    if (this.fingerState != FINGER_DRAGGING || clickDuration < MAX_CLICK_DURATION) {
                        this.fingerState = FINGER_RELEASED;
                        if (RadioStationsAdapter.this.mListener != null) {
                            RadioStationsAdapter.this.mListener.onAdClick(this.position, this.advert.getId(), AppUtils.getDecodedUrl(this.advert.getAddscript()));
                        }
                    } else if (this.fingerState == FINGER_DRAGGING) {
                        this.fingerState = FINGER_RELEASED;
                    } else {
                        this.fingerState = FINGER_UNDEFINED;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    // Moving counts as a drag only after a clean down; otherwise the state becomes
                    // undefined, which an up still treats as a tap.
                    if (this.fingerState == FINGER_TOUCHED || this.fingerState == FINGER_DRAGGING) {
                        this.fingerState = FINGER_DRAGGING;
                    } else {
                        this.fingerState = FINGER_UNDEFINED;
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    // A cancelled gesture is over, so the next touch starts a new one.
                    this.fingerState = FINGER_RELEASED;
                    break;
                default:
                    this.fingerState = FINGER_UNDEFINED;
                    break;
            }
            // Returning false leaves the event unconsumed, so the WebView still handles it itself.
            return false;
        }
    }

    // Pairs a station with the display state set by setState; fillStationGroup starts each one as
    // STATION_NOT_SELECTED.
    private class StationWithState {
        int state;
        Station station;

        private StationWithState() {
        }
    }
}
