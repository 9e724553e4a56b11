/*
 * Exposes the query link and media filter that a searchable fragment supplies.
 */
package fi.lanrovia.hbx.api.client.datasource;

import com.theoryinpractise.halbuilder.api.Link;

import fi.lanrovia.hbx.api.hal.data.filter.MediaQueryFilter;

public interface SearchableRRFragment {

    Link getQueryLink();
    MediaQueryFilter getFilter();

}
