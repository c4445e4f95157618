/*
 * Binds a list of coupon objects into cells. Each cell shows a title, retailer, square image, tag
 * badge, star toggle, days-left label and sharing menu. getView inflates coupon_view once per
 * recycled cell and caches its child views in a ViewHolder stored as the view's tag. It then
 * rebinds the fields and listeners for the current position. The click listeners capture the
 * coupon and holder and route to updateCouponStar or one of the four share methods, which call
 * manager singletons and record an activity code through RegisterActivityManager. Starring changes
 * the coupon object itself, sets two preference flags and saves the coupon after a 600 ms delay.
 */
package com.renraro.shoplys.adapters;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renraro.shoplys.ApplicationShoply;
import com.renraro.shoplys.R;
import com.renraro.shoplys.activities.ActivityMain;
import com.renraro.shoplys.components.sharing.ViewComponentSharingMenu;
import com.renraro.shoplys.components.sharing.ViewItemSharingMenu;
import com.renraro.shoplys.components.textview.AbbeyRoadTextView;
import com.renraro.shoplys.data.VOShoplyCoupon;
import com.renraro.shoplys.data.VOShoplyUser;
import com.renraro.shoplys.network.NetworkManager;
import com.renraro.shoplys.utils.CommonUtils;
import com.renraro.shoplys.utils.DataManager;
import com.renraro.shoplys.utils.FacebookManager;
import com.renraro.shoplys.utils.ImageManager;
import com.renraro.shoplys.utils.InAppMessageManager;
import com.renraro.shoplys.utils.LanguageExperienceManager;
import com.renraro.shoplys.utils.RegisterActivityManager;
import com.renraro.shoplys.utils.ShoplyBaseException;
import com.renraro.shoplys.utils.consts.ShoplyConstants;

import java.io.File;
import java.util.Date;
import java.util.List;

/**
 * Customized adapter for handle list of coupons
 */
public class AdapterShoplyCoupons extends BaseAdapter {

    /**
     * When true, coupons that report themselves as ending soon show their expiry text in
     * tvDaysLeft. When false, that label stays hidden on every row.
     */
    private boolean isEndingSoon = false;
    private boolean isCircular = false;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show after
     * notifyDataSetChanged. It must be non-null, since getCount calls size() on it.
     */
    List<VOShoplyCoupon> allCoupons;
    private ViewComponentSharingMenu view;
    /**
     * Recomputed from the display width on every getView call and used as the image's height,
     * width and load width.
     */
    int couponwidth = 0;
    private boolean isFeaturedCouponShow = false;



    public AdapterShoplyCoupons(List<VOShoplyCoupon> allCoupons, boolean isEndingSoon,boolean isCircular, boolean isFeaturedCouponShow) {
        this.allCoupons = allCoupons;
        this.isEndingSoon = isEndingSoon;
        this.isCircular = isCircular;
        this.isFeaturedCouponShow = isFeaturedCouponShow;
    }

    /* (non-Javadoc)
                                           * @see android.widget.Adapter#getCount()
                                           */
    @Override
    public int getCount() {
        return allCoupons.size();
    }

    /* (non-Javadoc)
                                           * @see android.widget.Adapter#getItem(int)
                                           */
    @Override
    public VOShoplyCoupon getItem(int position) {
        return allCoupons.get(position);
    }

    /* (non-Javadoc)
                                           * @see android.widget.Adapter#getItemId(int)
                                           */
    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an item's id changes when items before it are added
        // or removed.
        return position;
    }

    /* (non-Javadoc)
                                           * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
                                           */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A non-null convertView is a recycled row whose cached holder is read back from its tag
        // instead of looking the views up again.
        View singleCouponView = convertView;
        try {
            ViewHolder viewHolder;

            if (singleCouponView == null) {
                singleCouponView = ActivityMain.getActivityMain().getLayoutInflater()
                        .inflate(R.layout.coupon_view, null);

                // Child views are looked up only once per inflated row. The holder is attached as
                // the tag so later binds of this row skip findViewById.
                viewHolder = new ViewHolder();
                viewHolder.tv_coupon_desc = (AbbeyRoadTextView) singleCouponView
                        .findViewById(R.id.tv_coupon_desc);
                viewHolder.tv_coupon_retailer = (AbbeyRoadTextView) singleCouponView
                        .findViewById(R.id.tv_coupon_retailer);
                viewHolder.iv_cd_image = (ImageView) singleCouponView
                        .findViewById(R.id.iv_cd_image);
                viewHolder.ivTag = (ImageView) singleCouponView.findViewById(R.id.iv_tag);
                viewHolder.tv_coupon_type = (AbbeyRoadTextView) singleCouponView
                        .findViewById(R.id.tv_coupon_type);
                viewHolder.coupon_favorite_icon = (ImageView) singleCouponView
                        .findViewById(R.id.coupon_favorite_icon);
                viewHolder.rl_coupon_favorite_icon = (RelativeLayout) singleCouponView
                        .findViewById(R.id.rl_coupon_favorite_icon);
                viewHolder.sharing_message_icon = (ViewItemSharingMenu)
                        singleCouponView.findViewById(R.id.sharing_message_item);
                viewHolder.sharing_mail_icon = (ViewItemSharingMenu)
                        singleCouponView.findViewById(R.id.sharing_mail_item);
                viewHolder.shareFacebook = (ViewItemSharingMenu)
                        singleCouponView.findViewById(R.id.sharing_facebook_item);
                viewHolder.sharing_whatapp_item = (ViewItemSharingMenu)
                        singleCouponView.findViewById(R.id.sharing_whatapp_item);
                viewHolder.sharingMenu = (ViewComponentSharingMenu)
                        singleCouponView.findViewById(R.id.iv_shoply_social_action_component);
                viewHolder.tvDaysLeft = (AbbeyRoadTextView)
                        singleCouponView.findViewById(R.id.tv_days_left);
                viewHolder.sharing_plus_icon = (ImageView)
                        singleCouponView.findViewById(R.id.sharing_plus_icon);
                singleCouponView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) singleCouponView.getTag();
            }
            // Collapses any sharing menu a recycled row may have left open before the new coupon
            // is shown.
            viewHolder.sharingMenu.toggleOff();
            // Cells are square and half the screen width less a fixed margin. For example, a 1080
            // px wide display gives (1080 - 9) / 2 = 535 px by integer division.
            couponwidth = ApplicationShoply.getDisplayMetrics().widthPixels;
            couponwidth = (couponwidth - 9) / 2;
            final VOShoplyCoupon shoplyCoupon = allCoupons.get(position);
            // For a null entry nothing below runs, so the row keeps the content and listeners it
            // was last bound with.
            if (shoplyCoupon != null) {
                viewHolder.tv_coupon_desc.setText(shoplyCoupon.getTitle());
                viewHolder.tv_coupon_retailer.setText(shoplyCoupon.getRetailerName());
                viewHolder.iv_cd_image.getLayoutParams().height = couponwidth;
                viewHolder.iv_cd_image.getLayoutParams().width = couponwidth;
                // Tag ids 9 and 14 hide the badge, and any other id loads the asset
                // tags/tags<id>.png, so id 3 loads tags/tags3.png. INVISIBLE keeps the badge's
                // space in the layout.
                if ((shoplyCoupon.getTagId() != 9)  && (shoplyCoupon.getTagId() != 14))  {
                    viewHolder.ivTag.setVisibility(View.VISIBLE);
                    ImageManager.getObjInstance().loadImageFromAssets("tags/tags" + shoplyCoupon.getTagId() + ".png", viewHolder.ivTag);
                } else {
                    viewHolder.ivTag.setVisibility(View.INVISIBLE);
                }
                // The drawable follows the coupon's own flag, so a recycled row never keeps the
                // previous coupon's star state.
                if (shoplyCoupon.isStarCoupon()) {
                    viewHolder.coupon_favorite_icon.setImageDrawable
                            (ActivityMain.getActivityMain().getResources().getDrawable(R.drawable.coupon_starred));
                } else {
                    viewHolder.coupon_favorite_icon.setImageDrawable
                            (ActivityMain.getActivityMain().getResources().getDrawable(R.drawable.coupon_unstarred));
                }
                // A snapped coupon always shows as starred at half opacity with its sharing menu
                // hidden. A non-snapped coupon bound into a reused row gets full opacity and a
                // visible sharing menu back.
                if (shoplyCoupon.isSnapCoupon()) {
                    viewHolder.sharingMenu.setVisibility(View.INVISIBLE);
                    viewHolder.coupon_favorite_icon.setImageDrawable
                            (ActivityMain.getActivityMain().getResources().getDrawable(R.drawable.coupon_starred));
                    // For snapped coupons, the title set above is replaced with this fixed text.
                    viewHolder.tv_coupon_desc.setText("Snapped Coupon");
                    viewHolder.coupon_favorite_icon.setAlpha(0.5f);
                } else {
                    viewHolder.sharingMenu.setVisibility(View.VISIBLE);
                    viewHolder.coupon_favorite_icon.setAlpha(1f);
                }
                viewHolder.tv_coupon_type.setText(shoplyCoupon.getCouponType());
                // Final copy so the anonymous listeners can reach this row's views. Each bind
                // replaces the listeners, so they always act on the coupon currently bound.
                final ViewHolder holder = viewHolder;

                viewHolder.rl_coupon_favorite_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Taps on snapped coupons are ignored. Otherwise the icon is switched to
                        // the opposite of the current flag first, and updateCouponStar then flips
                        // the flag itself, so the drawable changes before that method's login
                        // check runs.
                        if (!shoplyCoupon.isSnapCoupon()) {
                            if (shoplyCoupon.isStarCoupon()) {
                                holder.coupon_favorite_icon.setImageDrawable
                                        (ActivityMain.getActivityMain().getResources().getDrawable(R.drawable.coupon_unstarred));

                            } else {
                                holder.coupon_favorite_icon.setImageDrawable
                                        (ActivityMain.getActivityMain().getResources().getDrawable(R.drawable.coupon_starred));

                            }
                            updateCouponStar(shoplyCoupon);
                        }
                    }
                });

                // Each share item runs its share method and then collapses the menu.
                viewHolder.shareFacebook.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareCouponFacebook(shoplyCoupon);
                        holder.sharingMenu.toggleOff();
                    }
                });
                viewHolder.sharing_whatapp_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareCouponWhatsApp(shoplyCoupon);
                        holder.sharingMenu.toggleOff();
                    }
                });
                viewHolder.sharing_message_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareCouponMessage(shoplyCoupon);
                        holder.sharingMenu.toggleOff();
                    }
                });
                viewHolder.sharing_mail_icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        shareCouponMail(shoplyCoupon);
                        holder.sharingMenu.toggleOff();
                    }
                });
                // The label shows only when both the adapter flag and the coupon's own ending-soon
                // flag are set.
                if ((isEndingSoon && shoplyCoupon.isEndingSoonCoupon())) {
                    viewHolder.tvDaysLeft.setVisibility(View.VISIBLE);
                    viewHolder.tvDaysLeft.setText(shoplyCoupon.getExpiryDateItemView());
                } else {
                    viewHolder.tvDaysLeft.setVisibility(View.INVISIBLE);
                }
                 if (shoplyCoupon.getCouponImageList() != null && shoplyCoupon.getCouponImageList().size() > 0) {
                    String couponImageUrl = shoplyCoupon.getCouponImageList().get(0);
                    if (couponImageUrl.contains("http://") || couponImageUrl.contains("https://")) {
                        ImageManager.getObjInstance().loadImageWithWidth(couponImageUrl,
                                viewHolder.iv_cd_image, couponwidth);
                    } else {
                        // A local file is decoded at full size by BitmapFactory on the calling
                        // thread. A missing file or a null decode result leaves the image view
                        // untouched.
                        File imgFile = new File(couponImageUrl);
                        if (imgFile.exists()) {
                            Bitmap bitmap = BitmapFactory.decodeFile
                                    (imgFile.getAbsolutePath());
                            if (bitmap != null) {
                                viewHolder.iv_cd_image.setImageBitmap(bitmap);
                            }
                        }
                    }
                } else {
                     // With no image list, or an empty one, the bitmap is cleared and the loading
                     // placeholder is shown instead.
                     viewHolder.iv_cd_image.setImageBitmap(null);
                     viewHolder.iv_cd_image.setImageDrawable(ActivityMain.getActivityMain().getResources().getDrawable(R.drawable.icn_coupon_loading));
                }
                 // The plus icon expands the sharing menu and records activity code "801" for this
                 // retailer and coupon.
                 viewHolder.sharing_plus_icon.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View v) {
                         holder.sharingMenu.onPlusClickHandler();
                         RegisterActivityManager.getObjInstance().addActivity("801", shoplyCoupon.getRetailerId(), shoplyCoupon.getCouponId());
                     }
                 });
            }
        } catch (Exception ex) {
            // Any exception while binding is printed and passed to ShoplyBaseException, and the
            // row is still returned, possibly only partly bound.
            ex.printStackTrace();
            new ShoplyBaseException().ShoplyBaseException(ex);

        }
        return singleCouponView;
    }

    /**
     * mark coupon to fav or un-mark
     *
     * @param shoplyCoupon
     */
    private void updateCouponStar(final VOShoplyCoupon shoplyCoupon) {
        // Without a logged-in user nothing is changed and a login message dialog is shown.
        VOShoplyUser loggedUser = DataManager.getObjInstance().getLoggedInUser();
        if (loggedUser != null) {

            ActivityMain.getActivityMain().showProgressView(true);
            // Flips the flag in memory. Starring stamps the current time formatted with
            // sdfStarredDateTime, and unstarring stores an empty string.
            boolean isExist = shoplyCoupon.isStarCoupon();
            if (!isExist) {
                shoplyCoupon.setStarCoupon(true);
                shoplyCoupon.setStarredDateTime(VOShoplyCoupon.sdfStarredDateTime.format(new Date()));
            } else {
                shoplyCoupon.setStarCoupon(false);
                shoplyCoupon.setStarredDateTime("");
            }
                // The save itself runs later, so the progress view shown above is hidden again
                // before the coupon is persisted.
                updateFavouriteCoupon((shoplyCoupon));
                // Both flags are set to true and written with commit(), which writes synchronously
                // before the next line runs.
                PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit().putBoolean(ShoplyConstants.STARRED_COUPON_UPDATE_HOT, true).commit();
                PreferenceManager.getDefaultSharedPreferences(ApplicationShoply.getShoplyContext()).edit().putBoolean(ShoplyConstants.STARRED_COUPON_UPDATE_ALL, true).commit();

            ActivityMain.getActivityMain().showProgressView(false);
            // Activity "804" is recorded for both starring and unstarring.
            RegisterActivityManager.getObjInstance().addActivity("804", shoplyCoupon.getRetailerId(), shoplyCoupon.getCouponId());
        } else {
            InAppMessageManager.getObjInstance().showDialogMessage(ActivityMain.getActivityMain().getString(R.string.facebook_need_to_login));
        }
    }

    /**
     * update coupon value after a short delay
     *
     * @param voShoplyCoupon
     */
    public void updateFavouriteCoupon(final VOShoplyCoupon voShoplyCoupon) {
        // A Handler built with no arguments uses the calling thread's Looper, so this must run on
        // a thread that has one, such as the UI thread here. DataManager receives the same coupon
        // object, so any changes made to it during the 600 ms delay are saved too.
        Handler handler = new Handler();
        final VOShoplyCoupon shoplyCoupon = voShoplyCoupon;
        handler.postDelayed(new Runnable() {
            public void run() {
                DataManager.getObjInstance().updateCouponForFavourite(shoplyCoupon);
                System.out.println("Started....");
            }
        }, 600L);
    }

    public void shareCouponFacebook(VOShoplyCoupon voShoplyCoupon) {
        // Does nothing for a null coupon or when NetworkManager reports offline. On success every
        // row rebinds and activity "802" is recorded.
        if (voShoplyCoupon != null && NetworkManager.getObjInstance().isOnline()) {
            FacebookManager.getObjInstance().shareCouponOnFb(voShoplyCoupon, ActivityMain.getActivityMain());
            notifyDataSetChanged();
            RegisterActivityManager.getObjInstance().addActivity("802", voShoplyCoupon.getRetailerId(), voShoplyCoupon.getCouponId());

        }
    }

    public void shareCouponWhatsApp(VOShoplyCoupon voShoplyCoupon) {
        if (voShoplyCoupon != null) {
            String sharingMsg = voShoplyCoupon.getSharingWhatappStr();
            // The message is the coupon's sharing text followed by the deep link and
            // param=<couponId>@<retailerId>. For coupon 55 at retailer 7 it ends with param=55@7.
            sharingMsg = sharingMsg + ShoplyConstants.DEEP_LINK_URL + "param=" + voShoplyCoupon.getCouponId() + "@" + voShoplyCoupon.getRetailerId();
            boolean isWhatsAppShared = CommonUtils.getObjInstance().shareWhatsApp(sharingMsg);
            // The share count and activity "803" are recorded only when shareWhatsApp reports
            // success. Otherwise the message of type 25 is shown as a toast. Rows rebind in both
            // cases.
            if (isWhatsAppShared) {
                RegisterActivityManager.getObjInstance().addActivity("803", voShoplyCoupon.getRetailerId(), voShoplyCoupon.getCouponId());
                DataManager.getObjInstance().shareCoupon("WhatsApp");
            } else {
                String errorMsg = LanguageExperienceManager.getObjInstance().getMsgByType(25);
                InAppMessageManager.getObjInstance().showToastMessage(errorMsg);
            }

            notifyDataSetChanged();
        }
    }

    private void shareCouponMessage(VOShoplyCoupon voShoplyCoupon) {
        if (voShoplyCoupon != null) {
            String sharingMsg = voShoplyCoupon.getSharingWhatappStr();
            // Same message format as the WhatsApp share. The share count and activity "815" are
            // recorded without checking any result from shareMessage.
            sharingMsg = sharingMsg + ShoplyConstants.DEEP_LINK_URL + "param=" + voShoplyCoupon.getCouponId() + "@" + voShoplyCoupon.getRetailerId();
            CommonUtils.getObjInstance().shareMessage(sharingMsg);
            DataManager.getObjInstance().shareCoupon("Message");
            RegisterActivityManager.getObjInstance().addActivity("815", voShoplyCoupon.getRetailerId(), voShoplyCoupon.getCouponId());
        }
    }

    private void shareCouponMail(VOShoplyCoupon voShoplyCoupon) {
        if (voShoplyCoupon != null) {
            String sharingMsg = voShoplyCoupon.getSharingWhatappStr();
            sharingMsg = sharingMsg + ShoplyConstants.DEEP_LINK_URL + "param=" + voShoplyCoupon.getCouponId() + "@" + voShoplyCoupon.getRetailerId();
            CommonUtils.getObjInstance();
            // Sends the same message body with a fixed subject, then records a Mail share and
            // activity "814".
            CommonUtils.sendEmailToShare("Checkout this deal on Shoply", "", ActivityMain.getActivityMain(), sharingMsg);
            DataManager.getObjInstance().shareCoupon("Mail");
            RegisterActivityManager.getObjInstance().addActivity("814", voShoplyCoupon.getRetailerId(), voShoplyCoupon.getCouponId());
        }
    }

    /**
     * Just view handler
     */
    static class ViewHolder {

        /**
         * Child views of one inflated row. getView fills these once per inflation and reads them
         * back from the view tag on reuse.
         */
        RelativeLayout rl_coupon_favorite_icon;
        AbbeyRoadTextView tv_coupon_desc;
        AbbeyRoadTextView tv_coupon_retailer;
        AbbeyRoadTextView tv_coupon_type;
        ImageView iv_cd_image;
        ImageView ivTag;
        View isFavorite;
        private ImageView coupon_favorite_icon;
        ViewComponentSharingMenu sharingMenu;
        ViewItemSharingMenu shareFacebook;
        ViewItemSharingMenu sharing_whatapp_item;
        ViewItemSharingMenu sharing_message_icon;
        ViewItemSharingMenu sharing_mail_icon;
        ViewItemSharingMenu sharing_start_item;
        private AbbeyRoadTextView tvDaysLeft;
        private ImageView sharing_plus_icon;

    }
}
