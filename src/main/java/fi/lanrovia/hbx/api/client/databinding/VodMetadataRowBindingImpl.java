/*
 * Fills a table of video-on-demand metadata rows from one VodMedia value: director, year, genre,
 * actors, age rating, audio and subtitle languages, access end and availability end. setVodMedia
 * stores the value and marks bit 0x1. executeBindings snapshots and clears the flags, reads every
 * field, hides each row whose value is missing and writes the texts. Missing means null for most
 * fields, but an empty or null string for the year. The access end is shown as a period string and
 * the availability end as a formatted date-time, both built through DateFormatHelper with the root
 * view's context. Each date is formatted only when present; otherwise its text is empty.
 */
package fi.lanrovia.hbx.api.client.databinding;

import android.view.View;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.adapters.TextViewBindingAdapter;

import fi.lanrovia.hbx.api.client.R;
import fi.lanrovia.hbx.api.client.util.DateFormatHelper;

import org.joda.time.DateTime;
import org.joda.time.Period;
import org.joda.time.base.AbstractInstant;

public class VodMetadataRowBindingImpl extends VodMetadataRowBinding  {

    @Nullable
    public static final androidx.databinding.ViewDataBinding.IncludedLayouts sIncludedLayouts = null;
    @Nullable
    public static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        // The provider logo is found by id and goes to slot 19, the last of the twenty slots. It
        // is handed to the superclass, while the other views are kept in fields here.
        sViewsWithIds.put(R.id.provider_logo, 19);
    }
    // Dirty bits: 0x1 vodMedia, 0x2 full rebind; higher bits mark branches taken inside executeBindings
    public long mDirtyFlags = -1L;
    @NonNull
    public final android.widget.LinearLayout mboundView0;
    @NonNull
    public final TableRow directorRow;
    @NonNull
    public final TextView ageRatingText;
    @NonNull
    public final TableRow audioLanguagesRow;
    @NonNull
    public final TextView audioLanguagesText;
    @NonNull
    public final TableRow subtitleLanguagesRow;
    @NonNull
    public final TextView subtitleLanguagesText;
    @NonNull
    public final TableRow accessEndRow;
    @NonNull
    public final TextView accessEndText;
    @NonNull
    public final TableRow availableUntilRow;
    @NonNull
    public final TextView availableUntilText;
    @NonNull
    public final TextView directorText;
    @NonNull
    public final TableRow yearRow;
    @NonNull
    public final TextView yearText;
    @NonNull
    public final TableRow genreRow;
    @NonNull
    public final TextView genreText;
    @NonNull
    public final TableRow actorsRow;
    @NonNull
    public final TextView actorsText;
    @NonNull
    public final TableRow ageRatingRow;

    public VodMetadataRowBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Twenty slots: 0 is the root, 1 to 18 are the row and text pairs, and 19 is the logo.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludedLayouts, sViewsWithIds));
    }
    private VodMetadataRowBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (android.widget.ImageView) bindings[19]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.directorRow = (TableRow) bindings[1];
        this.directorRow.setTag(null);
        this.ageRatingText = (TextView) bindings[10];
        this.ageRatingText.setTag(null);
        this.audioLanguagesRow = (TableRow) bindings[11];
        this.audioLanguagesRow.setTag(null);
        this.audioLanguagesText = (TextView) bindings[12];
        this.audioLanguagesText.setTag(null);
        this.subtitleLanguagesRow = (TableRow) bindings[13];
        this.subtitleLanguagesRow.setTag(null);
        this.subtitleLanguagesText = (TextView) bindings[14];
        this.subtitleLanguagesText.setTag(null);
        this.accessEndRow = (TableRow) bindings[15];
        this.accessEndRow.setTag(null);
        this.accessEndText = (TextView) bindings[16];
        this.accessEndText.setTag(null);
        this.availableUntilRow = (TableRow) bindings[17];
        this.availableUntilRow.setTag(null);
        this.availableUntilText = (TextView) bindings[18];
        this.availableUntilText.setTag(null);
        this.directorText = (TextView) bindings[2];
        this.directorText.setTag(null);
        this.yearRow = (TableRow) bindings[3];
        this.yearRow.setTag(null);
        this.yearText = (TextView) bindings[4];
        this.yearText.setTag(null);
        this.genreRow = (TableRow) bindings[5];
        this.genreRow.setTag(null);
        this.genreText = (TextView) bindings[6];
        this.genreText.setTag(null);
        this.actorsRow = (TableRow) bindings[7];
        this.actorsRow.setTag(null);
        this.actorsText = (TextView) bindings[8];
        this.actorsText.setTag(null);
        this.ageRatingRow = (TableRow) bindings[9];
        this.ageRatingRow.setTag(null);
        setRootTag(root);
        // Schedules a first full bind so every row gets a visibility and text even if setVodMedia
        // is never called. With a null media, all nine rows end up GONE.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns 0x2, which alone passes the 0x3 mask and so rewrites every row.
                mDirtyFlags = 0x2L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the VodMedia variable is accepted; any other id returns false.
        if (6 == variableId) {
            setVodMedia((fi.lanrovia.hbx.api.hal.datastructures.VodMedia) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setVodMedia(@Nullable fi.lanrovia.hbx.api.hal.datastructures.VodMedia VodMedia) {
        this.mVodMedia = VodMedia;
        synchronized(this) {
            // 0x1 lies within the 0x3 mask, so any new value, null included, rewrites every row.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(6);
        super.requestRebind();
    }

    @Override
    public boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so this never triggers a rebind.
        return false;
    }

    @Override
    public void executeBindings() {
        long dirtyFlags = 0;
        // Snapshots and clears under the lock; the branch bits set further down go only into this
        // local copy.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        fi.lanrovia.hbx.api.hal.datastructures.VodMedia vodMedia = mVodMedia;
        String vodMediaAgeRating = null;
        String vodMediaAudioLanguages = null;
        String vodMediaDirector = null;
        AbstractInstant vodMediaAvailableUntil = null;
        DateTime vodMediaAccessEnd = null;
        String vodMediaGenre = null;
        String vodMediaYearString = null;
        String vodMediaActors = null;
        String vodMediaSubtitleLanguages = null;
        boolean vodMediaAvailableUntilNull = false;
        boolean vodMediaAccessEndNull = false;
        int ageRatingVisibility = 0;
        int audioLanguagesVisibility = 0;
        int directorVisibility = 0;
        int availableUntilVisibility = 0;
        int accessEndVisibility = 0;
        int genreVisibility = 0;
        int actorsVisibility = 0;
        int subtitleLanguagesVisibility = 0;
        int yearVisibility = 0;
        String vodMediaAccessEndPeriodString = null;
        String vodMediaAvailableUntilString = null;
        String availableUntilDisplayString = null;

        // Runs on a new VodMedia or a full rebind. Otherwise every local keeps its default, and
        // the view-writing block below is skipped as well.
        if ((dirtyFlags & 0x3L) != 0) {

                // A null VodMedia leaves every field null, which later hides all rows.
                if (vodMedia != null) {
                    vodMediaAgeRating = vodMedia.getAgeRating();
                    vodMediaAudioLanguages = vodMedia.getAudioLanguages();
                    vodMediaDirector = vodMedia.getDirector();
                    vodMediaAvailableUntil = vodMedia.getAvailableUntil();
                    vodMediaAccessEnd = vodMedia.getAccessEnd();
                    vodMediaGenre = vodMedia.getGenre();
                    vodMediaYearString = vodMedia.getYearString();
                    vodMediaActors = vodMedia.getActors();
                    vodMediaSubtitleLanguages = vodMedia.getSubtitleLanguages();
                }
            // Visibility is decided by null tests, so an empty string in any field other than the
            // year still counts as present and keeps its row visible.
            boolean vodMediaAgeRatingNull = (vodMediaAgeRating) == (null);
            boolean vodMediaAudioLanguagesNull = (vodMediaAudioLanguages) == (null);
            boolean vodMediaDirectorNull = (vodMediaDirector) == (null);
            vodMediaAvailableUntilNull = (vodMediaAvailableUntil) == (null);
            vodMediaAccessEndNull = (vodMediaAccessEnd) == (null);
            boolean vodMediaGenreNull = (vodMediaGenre) == (null);
            boolean vodMediaActorsNull = (vodMediaActors) == (null);
            boolean vodMediaSubtitleLanguagesNull = (vodMediaSubtitleLanguages) == (null);
            // Each presence check records its outcome as one of a pair of branch bits on the local
            // copy. For example, a null age rating sets 0x80000 and a present one sets 0x40000.
            // The later steps test only 0x10 and 0x4000.
            if((dirtyFlags & 0x3L) != 0) {
                if(vodMediaAgeRatingNull) {
                        dirtyFlags |= 0x80000L;
                }
                else {
                        dirtyFlags |= 0x40000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(vodMediaAudioLanguagesNull) {
                        dirtyFlags |= 0x2000L;
                }
                else {
                        dirtyFlags |= 0x1000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(vodMediaDirectorNull) {
                        dirtyFlags |= 0x800L;
                }
                else {
                        dirtyFlags |= 0x400L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                // For the availability end, the bit set when it is present (0x4000) is what gates
                // the date formatting below.
                if(vodMediaAvailableUntilNull) {
                        dirtyFlags |= 0x8L;
                        dirtyFlags |= 0x8000L;
                }
                else {
                        dirtyFlags |= 0x4L;
                        dirtyFlags |= 0x4000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                // For the access end, the bit set when it is present (0x10) is what gates the
                // period formatting below.
                if(vodMediaAccessEndNull) {
                        dirtyFlags |= 0x20L;
                        dirtyFlags |= 0x200000L;
                }
                else {
                        dirtyFlags |= 0x10L;
                        dirtyFlags |= 0x100000L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(vodMediaGenreNull) {
                        dirtyFlags |= 0x80L;
                }
                else {
                        dirtyFlags |= 0x40L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(vodMediaActorsNull) {
                        dirtyFlags |= 0x200L;
                }
                else {
                        dirtyFlags |= 0x100L;
                }
            }
            if((dirtyFlags & 0x3L) != 0) {
                if(vodMediaSubtitleLanguagesNull) {
                        dirtyFlags |= 0x800000L;
                }
                else {
                        dirtyFlags |= 0x400000L;
                }
            }
            // Year presence is judged by length: a null or empty year string gives 0 and hides the
            // row. For example, "" gives GONE, while "1999" gives length 4 and VISIBLE.
            int vodMediaYearStringLength = (vodMediaYearString != null) ? (vodMediaYearString.length()) : (0);
            // GONE rather than INVISIBLE, so a hidden row takes no space in the table.
            ageRatingVisibility = vodMediaAgeRatingNull ? View.GONE : View.VISIBLE;
            audioLanguagesVisibility = vodMediaAudioLanguagesNull ? View.GONE : View.VISIBLE;
            directorVisibility = vodMediaDirectorNull ? View.GONE : View.VISIBLE;
            availableUntilVisibility = vodMediaAvailableUntilNull ? View.GONE : View.VISIBLE;
            accessEndVisibility = vodMediaAccessEndNull ? View.GONE : View.VISIBLE;
            genreVisibility = vodMediaGenreNull ? View.GONE : View.VISIBLE;
            actorsVisibility = vodMediaActorsNull ? View.GONE : View.VISIBLE;
            subtitleLanguagesVisibility = vodMediaSubtitleLanguagesNull ? View.GONE : View.VISIBLE;
            boolean vodMediaYearStringEmpty = vodMediaYearStringLength == 0;
            if((dirtyFlags & 0x3L) != 0) {
                if(vodMediaYearStringEmpty) {
                        dirtyFlags |= 0x20000L;
                }
                else {
                        dirtyFlags |= 0x10000L;
                }
            }
            yearVisibility = vodMediaYearStringEmpty ? View.GONE : View.VISIBLE;
        }
        // 0x10 is set only when an access end is present
        if ((dirtyFlags & 0x10L) != 0) {
            // Reaching this line also implies vodMedia was non-null, because the access end was
            // read from it. The period, not the access end date-time itself, is formatted with the
            // root view's context.
            Period vodMediaAccessEndPeriod = (vodMedia != null) ? (vodMedia.getAccessEndPeriod()) : (null);
            vodMediaAccessEndPeriodString = DateFormatHelper.getPeriodString(getRoot().getContext(), vodMediaAccessEndPeriod);
        }
        // 0x4000 is set only when an availability end is present
        if ((dirtyFlags & 0x4000L) != 0 && vodMediaAvailableUntil != null) {
            // Formats the availability end with DateFormatHelper.getDateTimeFormatter for the root
            // view's context.
            vodMediaAvailableUntilString = vodMediaAvailableUntil.toString(DateFormatHelper.getDateTimeFormatter(getRoot().getContext()));
        }
        // A missing date becomes empty text rather than null, so its hidden text view is cleared.
        // A present date keeps the string formatted above.
        if ((dirtyFlags & 0x3L) != 0) {
            if (vodMediaAccessEndNull) {
                vodMediaAccessEndPeriodString = "";
            }
            availableUntilDisplayString = vodMediaAvailableUntilNull ? "" : vodMediaAvailableUntilString;
        }
        else {
            vodMediaAccessEndPeriodString = null;
            availableUntilDisplayString = null;
        }
        // Writes every row in one pass, setting visibility on each TableRow and the value on its
        // TextView. Text is set even for hidden rows, so the text always matches the current
        // VodMedia.
        if ((dirtyFlags & 0x3L) != 0) {
            this.directorRow.setVisibility(directorVisibility);
            TextViewBindingAdapter.setText(this.ageRatingText, vodMediaAgeRating);
            this.audioLanguagesRow.setVisibility(audioLanguagesVisibility);
            TextViewBindingAdapter.setText(this.audioLanguagesText, vodMediaAudioLanguages);
            this.subtitleLanguagesRow.setVisibility(subtitleLanguagesVisibility);
            TextViewBindingAdapter.setText(this.subtitleLanguagesText, vodMediaSubtitleLanguages);
            this.accessEndRow.setVisibility(accessEndVisibility);
            // The access end row shows the period string built above, not the raw date-time.
            TextViewBindingAdapter.setText(this.accessEndText, vodMediaAccessEndPeriodString);
            this.availableUntilRow.setVisibility(availableUntilVisibility);
            TextViewBindingAdapter.setText(this.availableUntilText, availableUntilDisplayString);
            TextViewBindingAdapter.setText(this.directorText, vodMediaDirector);
            this.yearRow.setVisibility(yearVisibility);
            // The year text receives the raw year string, even when it is empty and its row is
            // hidden.
            TextViewBindingAdapter.setText(this.yearText, vodMediaYearString);
            this.genreRow.setVisibility(genreVisibility);
            TextViewBindingAdapter.setText(this.genreText, vodMediaGenre);
            this.actorsRow.setVisibility(actorsVisibility);
            TextViewBindingAdapter.setText(this.actorsText, vodMediaActors);
            this.ageRatingRow.setVisibility(ageRatingVisibility);
        }
    }
}
