/*
 * Binds each GXKEmailStatus recipient to a list row showing registration status and three switches
 * (notify, forward block, reply block). It keeps the item flags and ActivityEmailComposer's static
 * objNotifySet, objFwdBlkSet and objRplyBlkSet lists in step with those switches. getView inflates
 * a row once and attaches listeners that find their item through the row position stored in each
 * switch's tag. On each bind, switch state is set again from the KSecure licensing flags and from
 * the first user's BRF mode. Forward and reply toggles end in fnChangeBRFStatusOfUser, which folds
 * both flags into the item's BRF value.
 */
package com.telnobex.galaxkeyandroid.NotifySenderList;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Build;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;

import com.telnobex.galaxkeyandroid.ActivityAuthentication;
import com.telnobex.galaxkeyandroid.ActivityEmailComposer;
import com.telnobex.galaxkeyandroid.Telnobex.GXKFileHandler;
import com.telnobex.galaxkeyandroid.Telnobex.KSecure;
import com.telnobex.galaxkeyandroid.Telnobex.LoggerTelnobex;
import com.telnobex.galaxkeyandroid.TelnobexApp;
import com.telnobex.galaxkeyandroid.R;
import com.telnobex.galaxkeycorelib.GXKEmailStatus;
import com.telnobex.galaxkeycorelib.TelnobexUser;

import java.util.ArrayList;

public class GXKEmailStatusAdapter extends ArrayAdapter<GXKEmailStatus> {

    /**
     * Runtime class name, used as the tag prefix for every progress and exception log written by
     * this adapter.
     */
    String DEBUG_STRING = getClass().getName();
    /**
     * Inflater fetched once in the constructor; getView shadows this name with a local View, so
     * the field is reached there as this.vi.
     */
    private LayoutInflater vi;
    Context context;
    /**
     * The same list handed to the ArrayAdapter superclass, so an adapter position indexes both,
     * and the listeners mutate these exact objects.
     */
    ArrayList<GXKEmailStatus> items;
    /**
     * Handler created per adapter; its GXK object supplies the BRF mode constants compared and
     * assigned below.
     */
    GXKFileHandler myGxk;
    TelnobexApp         app;

    public GXKEmailStatusAdapter(Context context, ArrayList<GXKEmailStatus> alphaSet) {
        super(context, 0, alphaSet);
        this.context    = context;
        this.items      = alphaSet;
        vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        myGxk = new GXKFileHandler(this.context);
         // The cast requires the application class to be TelnobexApp, otherwise construction
         // throws ClassCastException; the app gives the session check, the selected identity and
         // the user list.
         app = (TelnobexApp) getContext().getApplicationContext();

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View vi = convertView;
        try {
            // Stays null only until one of the two branches below fills it, either from a fresh
            // inflate or from the recycled view's tag.
            ViewHolder holder = null;

            final GXKEmailStatus item = items.get(position);
            if (convertView == null) {
                // Inflated without a parent, so root layout parameters are not applied; this
                // happens only when there is no recycled row to reuse.
                vi = this.vi.inflate(R.layout.list_item_email_confirmation, null);
                holder = new ViewHolder();

                holder.registeredUnregisteredUser = (TextView) vi.findViewById(R.id.textViewRegisteredUnregisterdUser);
                holder.emailId      = (TextView) vi.findViewById(R.id.textViewGxkUserId);
                holder.notify       = (Switch) vi.findViewById(R.id.toggleButtonNotification);
                holder.forwardBlock = (Switch) vi.findViewById(R.id.swt_block_forward);
                holder.replyBlock   = (Switch) vi.findViewById(R.id.swt_block_reply);

                // Storing the holder on the row lets a recycled convertView skip the findViewById
                // lookups.
                vi.setTag(holder);

                // Listeners are attached once per inflated row and never capture position; each
                // reads the current position from the switch tag, so a recycled row acts on
                // whichever item it now shows.
                holder.notify.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try{
                            // Only a true result lets the toggle reach the item and the shared
                            // list; a false result goes to the relogin branch.
                            if (app.fnIsSessionTimeout()){
                                GXKEmailStatus item = items.get( (Integer) buttonView.getTag() );
                                if( item != null){
                                    item.setShouldNotify(isChecked);
                                    if(isChecked){
                                        // The contains check keeps each email id at most once in
                                        // the shared list, even when a recycled row fires the
                                        // listener again.
                                        if(!ActivityEmailComposer.objNotifySet.contains(item.getEmailId()))
                                            ActivityEmailComposer.objNotifySet.add(item.getEmailId());
                                    }else {
                                        if(ActivityEmailComposer.objNotifySet.contains(item.getEmailId()))
                                            ActivityEmailComposer.objNotifySet.remove(ActivityEmailComposer.objNotifySet.indexOf(item.getEmailId()));
                                    }
                                }

                            }
                            else {
                                // Restores the previous checked state so the switch does not show
                                // a change that was never recorded, then sends the user to
                                // ActivityAuthentication in MODE_RELOGIN.
                                buttonView.setChecked(!isChecked);
                                Intent showEmailComposer = new Intent(context, ActivityAuthentication.class);
                                showEmailComposer.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
                                context.startActivity(showEmailComposer);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(context, DEBUG_STRING, e);
                        }
                    }
                });

                holder.forwardBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if (app.fnIsSessionTimeout()){
                                GXKEmailStatus item = items.get((Integer) buttonView.getTag());
                                if (item != null) {
                                    // Example: checking forward block for the item at tag 3 sets
                                    // its forward flag and adds its email to objFwdBlkSet. The
                                    // call below then sees reply false and stores
                                    // MODE_BLOCK_FORWARD.
                                    item.setShouldFwdBlock(isChecked);
                                    if (isChecked) {
                                        if (!ActivityEmailComposer.objFwdBlkSet.contains(item.getEmailId()))
                                            ActivityEmailComposer.objFwdBlkSet.add(item.getEmailId());
                                    }
                                    else {
                                        if (ActivityEmailComposer.objFwdBlkSet.contains(item.getEmailId()))
                                            ActivityEmailComposer.objFwdBlkSet.remove(ActivityEmailComposer.objFwdBlkSet.indexOf(item.getEmailId()));
                                    }

                                    // The BRF value has to be recomputed after every flag change,
                                    // because it depends on both the forward and the reply flag.
                                    fnChangeBRFStatusOfUser(item);
                                }
                            }
                            else {
                                buttonView.setChecked(!isChecked);
                                Intent showEmailComposer = new Intent(context, ActivityAuthentication.class);
                                showEmailComposer.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
                                context.startActivity(showEmailComposer);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(context, DEBUG_STRING, e);
                        }
                    }
                });

                holder.replyBlock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        try {
                            if (app.fnIsSessionTimeout()){
                                GXKEmailStatus item = items.get((Integer) buttonView.getTag());
                                if (item != null) {
                                    // Mirrors the forward handler for the reply flag and
                                    // objRplyBlkSet; with forward already true, this produces
                                    // MODE_BLOCK_EVERYTHING below.
                                    item.setShouldRplyBlock(isChecked);
                                    if (isChecked) {
                                        if (!ActivityEmailComposer.objRplyBlkSet.contains(item.getEmailId()))
                                            ActivityEmailComposer.objRplyBlkSet.add(item.getEmailId());
                                    }
                                    else {
                                        if (ActivityEmailComposer.objRplyBlkSet.contains(item.getEmailId()))
                                            ActivityEmailComposer.objRplyBlkSet.remove(ActivityEmailComposer.objRplyBlkSet.indexOf(item.getEmailId()));
                                    }

                                    fnChangeBRFStatusOfUser(item);
                                }
                            }
                            else {
                                buttonView.setChecked(!isChecked);
                                Intent showEmailComposer = new Intent(context, ActivityAuthentication.class);
                                showEmailComposer.putExtra("ShowEmailWriter", TelnobexApp.MODE_RELOGIN);
                                context.startActivity(showEmailComposer);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            LoggerTelnobex.fnLogException(context, DEBUG_STRING, e);
                        }
                    }
                });
            } else {
                holder = (ViewHolder) convertView.getTag();
            }


            // The invite flag is derived from registration on every bind, so it tracks
            // getIsRegistered rather than any earlier value.
            if (item.getIsRegistered()) {
                holder.registeredUnregisteredUser.setText("Registered");
                holder.emailId.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_telnobex_reg_user, 0, 0, 0);
                item.setShouldInvite(false);
            } else {
                holder.registeredUnregisteredUser.setText("Needs to be invited");
                holder.emailId.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_telnobex_nonreg_user, 0, 0, 0);
                item.setShouldInvite(true);
            }
            holder.emailId.setText(item.getEmailId());


            // Copies the licensing flag into the selected identity on each bind, so the check
            // below effectively reads KSecure.bAllowNotification whenever an identity is selected.
            if (app.mCurrentSelectedIdentity != null)
                app.mCurrentSelectedIdentity.setAllowNotification(KSecure.bAllowNotification);
            if(app.mCurrentSelectedIdentity != null && app.mCurrentSelectedIdentity.getAllowNotification()) {
                holder.notify.setVisibility(View.VISIBLE);
                // The tag is set before setChecked, so a listener fired by setChecked reads this
                // row's position rather than a stale one from a recycled view.
                holder.notify.setTag(position);
                holder.notify.setChecked(items.get(position).getShouldNotify());
            } else {
                // When notifications are not allowed, the switch stays visible but is unchecked
                // and disabled, and the item's notify flag is forced to false.
                holder.notify.setVisibility(View.VISIBLE);
                holder.notify.setChecked(false);
                holder.notify.setEnabled(false);
                item.setShouldNotify(false);
                // getThumbDrawable exists only from API 16, so older devices keep the default
                // thumb; MULTIPLY with light gray dims it to mark the switch as unavailable.
                if(Build.VERSION.SDK_INT >= 16) {
                    holder.notify.getThumbDrawable().setColorFilter(ResourcesCompat
                            .getColor(getContext().getResources(), R.color.light_gray, null), PorterDuff.Mode.MULTIPLY);
                }
                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": Notification status under licensing model is- " + KSecure.bAllowNotification);
            }


            // Without authorized data distribution, both block switches are locked off and the
            // item flags are cleared, whatever the user's BRF mode.
            if (! KSecure.bAllowAuthorizedDataDistribution) {
                holder.forwardBlock.setVisibility(View.VISIBLE);
                holder.forwardBlock.setChecked(false);
                holder.forwardBlock.setEnabled(false);
                items.get(position).setShouldFwdBlock(false);

                holder.replyBlock.setVisibility(View.VISIBLE);
                holder.replyBlock.setChecked(false);
                holder.replyBlock.setEnabled(false);
                items.get(position).setShouldRplyBlock(false);

                if(Build.VERSION.SDK_INT >= 16) {
                    holder.forwardBlock.getThumbDrawable().setColorFilter(ResourcesCompat
                            .getColor(getContext().getResources(), R.color.light_gray, null), PorterDuff.Mode.MULTIPLY);
                    holder.replyBlock.getThumbDrawable().setColorFilter(ResourcesCompat
                            .getColor(getContext().getResources(), R.color.light_gray, null), PorterDuff.Mode.MULTIPLY);
                }

                LoggerTelnobex.fnLogProgress(DEBUG_STRING + ": ADD status under licensing model is- " + KSecure.bAllowAuthorizedDataDistribution);
            }
            else {
                // With no users, the else branch only mirrors the item's current flags into the
                // switches.
                if(app.mObjGxk.getGXK().muserList.size() > 0 ) {
                    // Only the first user's BRF setting is applied
                    for (TelnobexUser user : app.mObjGxk.getGXK().muserList) {

                        // Mode constants come from this adapter's own handler, while the user list
                        // comes from the application's shared handler.
                        if (user.getBRF() == myGxk.getGXK().MODE_BLOCK_EVERYTHING) {
                            // Block-everything forces both flags true and disables both switches,
                            // so the user cannot loosen a policy-mandated block from this row.
                            items.get(position).setShouldFwdBlock(true);
                            holder.forwardBlock.setTag(position);
                            holder.forwardBlock.setChecked(items.get(position).getShouldFwdBlock());
                            holder.forwardBlock.setEnabled(false);

                            items.get(position).setShouldRplyBlock(true);
                            holder.replyBlock.setTag(position);
                            holder.replyBlock.setChecked(items.get(position).getShouldRplyBlock());
                            holder.replyBlock.setEnabled(false);
                        }
                        else if (user.getBRF() == myGxk.getGXK().MODE_BLOCK_FORWARD)
                        {
                            // Block-forward locks only the forward switch on; the reply switch
                            // keeps the item's own value and stays usable.
                            items.get(position).setShouldFwdBlock(true);
                            holder.forwardBlock.setTag(position);
                            holder.forwardBlock.setChecked(items.get(position).getShouldFwdBlock());
                            holder.forwardBlock.setEnabled(false);

                            holder.replyBlock.setTag(position);
                            holder.replyBlock.setChecked(items.get(position).getShouldRplyBlock());
                        }
                        else if (user.getBRF() == myGxk.getGXK().MODE_BLOCK_REPLY )
                        {
                            // Block-reply is the mirror case: reply is locked on and forward
                            // reflects the item.
                            items.get(position).setShouldRplyBlock(true);
                            holder.replyBlock.setTag(position);
                            holder.replyBlock.setChecked(items.get(position).getShouldRplyBlock());
                            holder.replyBlock.setEnabled(false);

                            holder.forwardBlock.setTag(position);
                            holder.forwardBlock.setChecked(items.get(position).getShouldFwdBlock());
                        }
                        else
                        {
                            // Any other mode leaves both switches free and shows the item's stored
                            // flags.
                            holder.forwardBlock.setTag(position);
                            holder.forwardBlock.setChecked(items.get(position).getShouldFwdBlock());

                            holder.replyBlock.setTag(position);
                            holder.replyBlock.setChecked(items.get(position).getShouldRplyBlock());
                        }
                        break;
                    }

                }
                else {

                    holder.forwardBlock.setTag(position);
                    holder.forwardBlock.setChecked(items.get(position).getShouldFwdBlock());
                    holder.replyBlock.setTag(position);
                    holder.replyBlock.setChecked(items.get(position).getShouldRplyBlock());
                }

                // A switch still disabled here was locked by the BRF mode, so its thumb is tinted
                // light red to set it apart from the gray used for licensing locks.
                if(Build.VERSION.SDK_INT >= 16) {
                    if(!holder.forwardBlock.isEnabled()) holder.forwardBlock.getThumbDrawable().setColorFilter(ResourcesCompat
                            .getColor(getContext().getResources(), R.color.telnobex_red_light, null), PorterDuff.Mode.MULTIPLY);
                    if(!holder.replyBlock.isEnabled()) holder.replyBlock.getThumbDrawable().setColorFilter(ResourcesCompat
                            .getColor(getContext().getResources(), R.color.telnobex_red_light, null), PorterDuff.Mode.MULTIPLY);
                }

            }
        } catch (Exception e) {
            // On any exception the error is logged and null is returned instead of a row view.
            e.printStackTrace();
            LoggerTelnobex.fnLogException(context, DEBUG_STRING, e);
            return null;
        }
        return vi;
    }

    /**
     * This maps the two block flags to one BRF value. For example, forward true and reply false
     * gives MODE_BLOCK_FORWARD, and both false gives MODE_ALLOW_EVERYTHING.
     */
    private void fnChangeBRFStatusOfUser(GXKEmailStatus item){
        // Both flags are tested before either one alone, so the combined mode takes priority over
        // the single-block modes.
        if (item.getShouldFwdBlock() && item.getShouldRplyBlock()){
            item.setUserBRF(myGxk.getGXK().MODE_BLOCK_EVERYTHING);
        }else if (item.getShouldFwdBlock()){
            item.setUserBRF(myGxk.getGXK().MODE_BLOCK_FORWARD);
        }else if (item.getShouldRplyBlock()){
            item.setUserBRF(myGxk.getGXK().MODE_BLOCK_REPLY);
        }else {
            item.setUserBRF(myGxk.getGXK().MODE_ALLOW_EVERYTHING);
        }
    }

    /**
     * Caches the five child views of a row, so rebinding a recycled row skips view lookups.
     */
    private class ViewHolder {
        TextView registeredUnregisteredUser;
        TextView emailId;
        Switch   notify;
        Switch   forwardBlock;
        Switch   replyBlock;
    }
}
