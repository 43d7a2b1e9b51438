package app.dialog;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.daldezo.turf.Turf;
import com.daldezo.turf.ZoneType;
import com.daldezo.turf.android.views.TopListView;

import app.TurfMapFragment;
import app.dialogs.ZoneImageLoader;
import app.dialogs.ZoneOverlay;
import app.events.Sponsor;
import app.events.Team;
import app.events.Zone;

import se.turfwars.android.R;

/**
 * Shows details for one zone, looked up by id when shown. The Runnable from fillZone becomes
 * onShown, so it runs only after the dialog is visible.
 */
public class ZoneDialog extends BaseDialog {

    private int zoneId;

    public ZoneDialog(TurfMapFragment act, int zoneId) {
        super(act, R.layout.dialog_zone);
        this.zoneId = zoneId;
    }

    @Override
    void setup() {
        show(null, true);
    }

    /**
     * Resets zone highlighting on every call, even if nothing was showing. A back-press cancel
     * closes the dialog without passing through here.
     */
    @Override
    public void dismissIfShowing() {
        super.dismissIfShowing();
        ZoneOverlay.resetZones(this.act);
    }

    @Override
    void fill() {
        // For an unknown id this is null: nothing runs after showing and the layout stays
        // unfilled.
        this.onShown = this.fillZone(this.zoneId);
    }

    /**
     * Binds all views and returns what runs once shown. That is a block countdown for a protected
     * zone, a revisit timer for the user's own unlocked zone, and otherwise only a view statistic.
     */
    private Runnable fillZone(final int id) {
        final Zone zone = this.act.zoneRepository.getUnit(id);
        if (zone == null) {
            return null;
        } else {
            ImageView zoneImage = (ImageView)this.view.findViewById(R.id.typeImage);
            // Tier 0 never shows a type image. Higher tiers show one only when the active turf
            // knows the type and its value is not 0.
            if (zone.tier > 0) {
                this.act.activeTurfOptional.map((t) -> {
                    return findZone(zone, t);
                }).filter((z) -> {
                    return hasValue(z);
                }).ifPresent((z) -> {
                    showZoneImage(zoneImage, z);
                });
            }

            ((TextView)this.view.findViewById(R.id.title)).setText(zone.name);
            ((TextView)this.view.findViewById(R.id.region)).setText(zone.getOwnerTeam().title.toUpperCase());
            ((TextView)this.view.findViewById(R.id.pph)).setText("+" + zone.strength);
            ((TextView)this.view.findViewById(R.id.points)).setText((int)zone.weight + "p");
            TextView owner = (TextView)this.view.findViewById(R.id.owner);
            String ownerText;
            Team t;
            // Owner text falls back in order: neutral, you, the team from the map state, an entry
            // from the top list, then the unknown-user string.
            if (zone.isUnowned()) {
                ownerText = this.act.getResources().getString(R.string.zone_info_neutral);
            } else if (zone.isOwnedByMe()) {
                ownerText = this.act.getResources().getString(R.string.zone_info_you);
            } else {
                t = this.act.mapStateManager.getEntry(zone.owner);
                if (t != null) {
                    ownerText = t.name;
                } else {
                    t = TopListView.findEntry(zone.owner);
                    if (t != null) {
                        ownerText = t.name;
                    } else {
                        ownerText = this.act.getResources().getString(R.string.chat_user_unknown);
                    }
                }
            }

            owner.setText(ownerText);
            Runnable afterShown;
            if (zone.isProtected()) {
                final View blockView = this.view.findViewById(R.id.block);
                blockView.setVisibility(View.VISIBLE);
                // Only a protected zone owned by someone else explains the block on tap.
                if (!zone.isOwnedByMe()) {
                    blockView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            (new NormalDialog(ZoneDialog.this.act, ZoneDialog.this.act.getResources().getString(R.string.alert_zone_blocked), ZoneDialog.this.act.getResources().getString(R.string.alert_zone_blocked_text))).showDialog();
                        }
                    });
                }

                final TextView blockTime = (TextView)this.view.findViewById(R.id.blocktime);
                afterShown = new Runnable() {
                    public void run() {
                        ZoneDialog.this.act.activeTurfOptional.ifPresent((t) -> {
                            recordView(zone, t);
                        });
                        // Counts the block time down once per second while the dialog is showing
                        (new Thread(new Runnable() {
                            public void run() {
                                StringBuilder bb = new StringBuilder();

                                while(ZoneDialog.this.isShowing()) {
                                    bb.setLength(0);
                                    long left = zone.getRemainingTime();
                                    // Time is up: hide the block view and stop the thread.
                                    if (left <= 0L) {
                                        ZoneDialog.this.act.runIfVisible(new Runnable() {
                                            public void run() {
                                                blockView.setVisibility(View.GONE);
                                            }
                                        });
                                        break;
                                    }

                                    // Milliseconds become m:ss, with minutes left out under one
                                    // minute. For example, 125000 ms gives "2:05", 45000 ms gives
                                    // "45" and 5000 ms gives "05".
                                    left /= 1000L;
                                    long leftMinutes = left / 60L;
                                    if (leftMinutes > 0L) {
                                        bb.append(leftMinutes);
                                        bb.append(":");
                                    }

                                    long leftSeconds = left % 60L;
                                    if (leftSeconds < 10L) {
                                        bb.append("0");
                                    }

                                    bb.append(leftSeconds);
                                    final String text = bb.toString();
                                    ZoneDialog.this.act.runIfVisible(new Runnable() {
                                        public void run() {
                                            blockTime.setText(text);
                                        }
                                    });

                                    try {
                                        Thread.sleep(1000L);
                                    } catch (InterruptedException ignored) {
                                    }
                                }

                            }
                        })).start();
                    }

                    private void recordView(Zone viewed, Turf turf) {
                        turf.sendZoneViewStatistic(viewed.id);
                    }
                };
                this.view.findViewById(R.id.revisit).setVisibility(View.GONE);
            } else {
                this.view.findViewById(R.id.block).setVisibility(View.GONE);
                if (zone.isOwnedByMe()) {
                    // Own unlocked zones get the revisit timer. Locked ones show revisit_text
                    // instead and only record the view.
                    if (!zone.isLocked()) {
                        this.view.findViewById(R.id.revisit_text).setVisibility(View.GONE);
                        final View revisitView = this.view.findViewById(R.id.revisit);
                        revisitView.setVisibility(View.VISIBLE);
                        revisitView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                (new NormalDialog(ZoneDialog.this.act, ZoneDialog.this.act.getResources().getString(R.string.alert_zone_revisit), ZoneDialog.this.act.getResources().getString(R.string.alert_zone_revisit_text))).showDialog();
                            }
                        });
                        final TextView revisitTime = (TextView)this.view.findViewById(R.id.revisittime);
                        afterShown = new Runnable() {
                            public void run() {
                                ZoneDialog.this.act.activeTurfOptional.ifPresent((t) -> {
                                    recordView(zone, t);
                                });
                                // Counts the revisit time down once per second while the dialog is showing
                                (new Thread(new Runnable() {
                                    public void run() {
                                        StringBuilder bb = new StringBuilder();

                                        while(ZoneDialog.this.isShowing()) {
                                            bb.setLength(0);
                                            long past = zone.getLastCaptured();
                                            // A value of zero or less hides the revisit row and
                                            // stops the timer.
                                            if (past <= 0L) {
                                                ZoneDialog.this.act.runIfVisible(new Runnable() {
                                                    public void run() {
                                                        revisitView.setVisibility(View.GONE);
                                                    }
                                                });
                                                break;
                                            }

                                            // Seconds become h:mm:ss, leaving out hours, and then
                                            // minutes, when they are zero. For example, 3725 s
                                            // gives "1:02:05", 125 s gives "02:05" and 45 s gives
                                            // "45".
                                            past /= 1000L;
                                            long pastHours = past / 60L / 60L;
                                            long pastMinutes = past / 60L;
                                            if (pastHours > 0L) {
                                                bb.append(pastHours);
                                                bb.append(":");
                                            }

                                            long pastSeconds;
                                            if (pastMinutes > 0L) {
                                                pastSeconds = pastMinutes % 60L;
                                                if (pastSeconds < 10L) {
                                                    bb.append("0");
                                                }

                                                bb.append(pastSeconds);
                                                bb.append(":");
                                            }

                                            pastSeconds = past % 60L;
                                            if (pastSeconds < 10L) {
                                                bb.append("0");
                                            }

                                            bb.append(pastSeconds);
                                            final String text = bb.toString();
                                            ZoneDialog.this.act.runIfVisible(new Runnable() {
                                                public void run() {
                                                    revisitTime.setText(text);
                                                }
                                            });

                                            try {
                                                Thread.sleep(1000L);
                                            } catch (InterruptedException ignored) {
                                            }
                                        }

                                    }
                                })).start();
                            }

                            private void recordView(Zone viewed, Turf turf) {
                                turf.sendZoneViewStatistic(viewed.id);
                            }
                        };
                    } else {
                        if (!zone.isUnowned()) {
                            this.view.findViewById(R.id.revisit_text).setVisibility(View.VISIBLE);
                        }

                        this.view.findViewById(R.id.revisit).setVisibility(View.GONE);
                        afterShown = this.zoneAction(zone.id);
                    }
                } else {
                    this.view.findViewById(R.id.revisit).setVisibility(View.GONE);
                    afterShown = this.zoneAction(zone.id);
                }
            }

            final View positiveView = this.view.findViewById(R.id.alert_positive);
            // Unowned zones get no click handler on the positive button here. For owned zones it
            // opens the owner's user dialog and closes this one.
            if (!zone.isUnowned()) {
                positiveView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        (new UserDialog(ZoneDialog.this.act, zone.owner)).showDialog();
                        ZoneDialog.this.dismissIfShowing();
                    }
                });
            }

            this.view.findViewById(R.id.alert_negative).setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    ZoneDialog.this.dismissIfShowing();
                }
            });

            // The sponsor image is keyed by the zone's score. Any failure, including a missing
            // message, is swallowed, so the dialog still shows without the image.
            try {
                final Sponsor m = (Sponsor) this.act.settings.cachedItems.get(zone.getScore());
                final Bitmap image = this.act.settings.loadImage(m.code);
                if (image != null) {
                    ImageView sponsorImage = (ImageView)this.view.findViewById(R.id.image);
                    sponsorImage.setVisibility(View.VISIBLE);
                    sponsorImage.setImageBitmap(image);
                    if (m.link != null) {
                        sponsorImage.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                ZoneDialog.this.act.activeTurfOptional.ifPresent((t) -> {
                                    recordSponsorClick(m, t);
                                });
                                (new LinkDialog(ZoneDialog.this.act, null, ZoneDialog.this.act.getResources().getString(R.string.sponsor_visit, new Object[]{m.link}), "http://" + m.link)).showDialog();
                            }

                            private void recordSponsorClick(Sponsor message, Turf turf) {
                                turf.sendSponsorClickStatistic(message.code);
                            }
                        });
                    }
                }
            } catch (Exception ignored) {
            }

            return afterShown;
        }
    }

    /**
     * Used as onShown for zones with no timer. It runs resetZone for the id.
     */
    private Runnable zoneAction(final int id) {
        return () -> {
            this.resetZone(id);
        };
    }

    private void resetZone(final int id) {
        this.act.activeTurfOptional.ifPresent((t) -> {
            releaseZone(id, t);
        });
    }

    private static ZoneType findZone(Zone zone, Turf t) {
        return t.getZoneType(zone.tier);
    }

    /**
     * Zone types with value 0 get no image.
     */
    private static boolean hasValue(ZoneType z) {
        return z.value != 0;
    }

    /**
     * Only sends a zone view statistic for the id.
     */
    private static void releaseZone(int id, Turf t) {
        t.sendZoneViewStatistic(id);
    }

    private void showDetails(ZoneType z, View x) {
        (new MessageDialog(this.act, z.title, z.description, this.act.getResources().getString(R.string.ok), z)).showDialog();
    }

    private void showZoneImage(ImageView zoneImage, ZoneType z) {
        ZoneImageLoader.loadZoneImage(zoneImage, z);
        zoneImage.setVisibility(View.VISIBLE);
        zoneImage.setOnClickListener((v) -> {
            showDetails(z, v);
        });
    }
}
