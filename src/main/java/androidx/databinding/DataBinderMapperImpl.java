package androidx.databinding;

/**
 * The mapper DataBindingUtil loads: the app's layouts, then the adapters library it depends on.
 */
public class DataBinderMapperImpl extends MergedDataBinderMapper {
    DataBinderMapperImpl() {
        addMapper(new fi.lanrovia.hbx.api.client.DataBinderMapperImpl());
    }
}
