/*
 * Resolves Android layout resource ids and root-view tags to generated ViewDataBinding classes.
 * getDataBinder first maps a layout id through INTERNAL_LAYOUT_ID_LOOKUP to a case number 1 to 13.
 * It then checks the view's tag string, which picks between folder variants such as large-screen
 * or landscape, and builds the matching binding. getLayoutId maps a tag string back to its layout
 * id through LayoutIdMap, and convertBrIdToString names BR variable ids through BrIdNames. Every
 * table is static and is filled once when its class loads.
 */
package fi.lanrovia.hbx.api.client;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import common.util.text.concat.StringConcat;

import fi.lanrovia.hbx.api.client.databinding.ChannelItemTopPosterBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.ChannelItemWithProgramBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.ChannelItemWithProgramBindingLargeImpl;
import fi.lanrovia.hbx.api.client.databinding.FragmentVodDetailBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.FragmentVodDetailBindingLandImpl;
import fi.lanrovia.hbx.api.client.databinding.ProgramBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.ProgramBucketItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.ProgramHlistItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.ProgramMediaSimpleListItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingBucketItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingMediaSimpleListItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingMediaSimpleListItemBindingLargeImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingOptionListItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingProgramItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.RecordingRemoveOptionListItemBindingImpl;
import fi.lanrovia.hbx.api.client.databinding.VodMetadataRowBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
    /**
     * SparseIntArray.get returns 0 for a missing key, and getDataBinder treats 0 as a layout it
     * does not handle.
     */
    public static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(13);

    static {
        // Each case number must match the case of the same layout in the switch in getDataBinder;
        // renumbering one side without the other builds the wrong binding or throws.
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.channel_item_top_poster, 1);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.channel_item_with_program, 2);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.fragment_vod_detail, 3);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.program, 4);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.program_bucket_item, 5);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.program_hlist_item, 6);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.program_media_simple_list_item, 7);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recording_bucket_item, 8);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recording_media_simple_list_item, 9);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recording_option_list_item, 10);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recording_program_item, 11);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.recording_remove_option_list_item, 12);
        INTERNAL_LAYOUT_ID_LOOKUP.put(R.layout.vod_metadata_row, 13);
    }

    @Override
    public List<DataBinderMapper> collectDependencies() {
        ArrayList arrayList = new ArrayList(1);
        // The fully qualified name is needed because the base adapters mapper has the same simple
        // name as this class; it is returned as the only dependency.
        arrayList.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
        return arrayList;
    }

    @Override
    public String convertBrIdToString(int i) {
        // SparseArray.get returns null for an id with no entry, such as 13 or -1, so an unknown id
        // yields null rather than an exception.
        return (String) BrIdNames.names.get(i);
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View view, int i) {
        // For example, R.layout.program gives 4, while a layout id not in the table gives 0 and
        // skips to the final return null without reading the tag.
        int i2 = INTERNAL_LAYOUT_ID_LOOKUP.get(i);
        if (i2 > 0) {
            // The tag names the resource folder and the layout, for example
            // "layout-land/fragment_vod_detail_0", and it decides which binding class is built.
            Object tag = view.getTag();
            if (tag != null) {
                // Each case accepts only the tags of its own layout; any other tag throws
                // IllegalArgumentException, and the message quotes the tag it received.
                switch (i2) {
                    case 1:
                        if ("layout/channel_item_top_poster_0".equals(tag)) {
                            return new ChannelItemTopPosterBindingImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for channel_item_top_poster is invalid. Received: ", tag));
                    case 2:
                        // The layout-large tag yields the Large binding class, and the plain
                        // layout tag below yields the default class for the same layout id.
                        if ("layout-large/channel_item_with_program_0".equals(tag)) {
                            return new ChannelItemWithProgramBindingLargeImpl(dataBindingComponent, view);
                        }
                        if ("layout/channel_item_with_program_0".equals(tag)) {
                            return new ChannelItemWithProgramBindingImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for channel_item_with_program is invalid. Received: ", tag));
                    case 3:
                        if ("layout/fragment_vod_detail_0".equals(tag)) {
                            return new FragmentVodDetailBindingImpl(dataBindingComponent, view);
                        }
                        // Each test is an exact string match, so the order of the two tag checks
                        // does not change which class is built.
                        if ("layout-land/fragment_vod_detail_0".equals(tag)) {
                            return new FragmentVodDetailBindingLandImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for fragment_vod_detail is invalid. Received: ", tag));
                    case 4:
                        if ("layout/program_0".equals(tag)) {
                            return new ProgramBindingImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for program is invalid. Received: ", tag));
                    case 5:
                        if ("layout/program_bucket_item_0".equals(tag)) {
                            return new ProgramBucketItemBindingImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for program_bucket_item is invalid. Received: ", tag));
                    case 6:
                        if ("layout/program_hlist_item_0".equals(tag)) {
                            return new ProgramHlistItemBindingImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for program_hlist_item is invalid. Received: ", tag));
                    case 7:
                        if ("layout/program_media_simple_list_item_0".equals(tag)) {
                            return new ProgramMediaSimpleListItemBindingImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for program_media_simple_list_item is invalid. Received: ", tag));
                    case 8:
                        if ("layout/recording_bucket_item_0".equals(tag)) {
                            return new RecordingBucketItemBindingImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for recording_bucket_item is invalid. Received: ", tag));
                    case 9:
                        if ("layout-large/recording_media_simple_list_item_0".equals(tag)) {
                            return new RecordingMediaSimpleListItemBindingLargeImpl(dataBindingComponent, view);
                        }
                        if ("layout/recording_media_simple_list_item_0".equals(tag)) {
                            return new RecordingMediaSimpleListItemBindingImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for recording_media_simple_list_item is invalid. Received: ", tag));
                    case 10:
                        if ("layout/recording_option_list_item_0".equals(tag)) {
                            return new RecordingOptionListItemBindingImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for recording_option_list_item is invalid. Received: ", tag));
                    case 11:
                        if ("layout/recording_program_item_0".equals(tag)) {
                            return new RecordingProgramItemBindingImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for recording_program_item is invalid. Received: ", tag));
                    case 12:
                        if ("layout/recording_remove_option_list_item_0".equals(tag)) {
                            return new RecordingRemoveOptionListItemBindingImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for recording_remove_option_list_item is invalid. Received: ", tag));
                    case 13:
                        // This layout is accepted only with the layout-television tag; a plain
                        // "layout/vod_metadata_row_0" tag throws.
                        if ("layout-television/vod_metadata_row_0".equals(tag)) {
                            return new VodMetadataRowBindingImpl(dataBindingComponent, view);
                        }
                        throw new IllegalArgumentException(StringConcat.concat("The tag for vod_metadata_row is invalid. Received: ", tag));
                    // Reached only for a case number outside 1 to 13; it leaves the switch and
                    // returns null.
                    default:
                        break;
                }
            } else {
                // A known layout whose view has no tag is an error, while an unknown layout id
                // returns null without checking the view.
                throw new RuntimeException("view must have a tag");
            }
        }
        return null;
    }

    @Override
    public ViewDataBinding getDataBinder(DataBindingComponent dataBindingComponent, View[] viewArr, int i) {
        // This overload never builds a binding. It returns null for a null or empty array, for an
        // unknown layout id, or when the first view has a tag. It throws only when the layout is
        // known and the first view has no tag.
        if (viewArr == null || viewArr.length == 0 || INTERNAL_LAYOUT_ID_LOOKUP.get(i) <= 0 || viewArr[0].getTag() != null) {
            return null;
        }
        throw new RuntimeException("view must have a tag");
    }

    @Override
    public int getLayoutId(String str) {
        Integer num;
        // A null string and an unregistered tag both yield 0, the same value the lookup table uses
        // for no layout; "layout-land/fragment_vod_detail_0" and "layout/fragment_vod_detail_0"
        // both give R.layout.fragment_vod_detail.
        if (str == null || (num = (Integer) LayoutIdMap.tagLayoutIds.get(str)) == null) {
            return 0;
        }
        return num.intValue();
    }

    /**
     * Reverse table for getLayoutId, keyed by tag string, so a layout with two folder variants has
     * two entries with the same id.
     */
    public static class LayoutIdMap {
        /**
         * 16 entries cover 13 layouts, because channel_item_with_program, fragment_vod_detail and
         * recording_media_simple_list_item each have two tags.
         */
        public static final HashMap<String, Integer> tagLayoutIds = new HashMap<>(16);

        static {
            tagLayoutIds.put("layout/channel_item_top_poster_0", Integer.valueOf(R.layout.channel_item_top_poster));
            tagLayoutIds.put("layout-large/channel_item_with_program_0", Integer.valueOf(R.layout.channel_item_with_program));
            tagLayoutIds.put("layout/channel_item_with_program_0", Integer.valueOf(R.layout.channel_item_with_program));
            tagLayoutIds.put("layout/fragment_vod_detail_0", Integer.valueOf(R.layout.fragment_vod_detail));
            tagLayoutIds.put("layout-land/fragment_vod_detail_0", Integer.valueOf(R.layout.fragment_vod_detail));
            tagLayoutIds.put("layout/program_0", Integer.valueOf(R.layout.program));
            tagLayoutIds.put("layout/program_bucket_item_0", Integer.valueOf(R.layout.program_bucket_item));
            tagLayoutIds.put("layout/program_hlist_item_0", Integer.valueOf(R.layout.program_hlist_item));
            tagLayoutIds.put("layout/program_media_simple_list_item_0", Integer.valueOf(R.layout.program_media_simple_list_item));
            tagLayoutIds.put("layout/recording_bucket_item_0", Integer.valueOf(R.layout.recording_bucket_item));
            tagLayoutIds.put("layout-large/recording_media_simple_list_item_0", Integer.valueOf(R.layout.recording_media_simple_list_item));
            tagLayoutIds.put("layout/recording_media_simple_list_item_0", Integer.valueOf(R.layout.recording_media_simple_list_item));
            tagLayoutIds.put("layout/recording_option_list_item_0", Integer.valueOf(R.layout.recording_option_list_item));
            tagLayoutIds.put("layout/recording_program_item_0", Integer.valueOf(R.layout.recording_program_item));
            tagLayoutIds.put("layout/recording_remove_option_list_item_0", Integer.valueOf(R.layout.recording_remove_option_list_item));
            tagLayoutIds.put("layout-television/vod_metadata_row_0", Integer.valueOf(R.layout.vod_metadata_row));
        }
    }

    /**
     * Reverse of the constants in BR; each id here must equal the matching BR field, or
     * convertBrIdToString returns the wrong name.
     */
    public static class BrIdNames {
        /**
         * Holds 13 entries, ids 0 through 12, with no gaps.
         */
        public static final SparseArray<String> names = new SparseArray<>(14);

        static {
            names.put(0, "_all");
            names.put(1, "bucket");
            names.put(2, "currentProgram");
            names.put(3, "recordingTargetOption");
            names.put(4, "showOnlyRadioOptions");
            names.put(5, "nextProgram");
            names.put(6, "vodMedia");
            names.put(7, "context");
            names.put(8, "channel");
            names.put(9, "bucketIndex");
            names.put(10, "index");
            names.put(11, "datetimePrinter");
            names.put(12, "program");
        }
    }
}
