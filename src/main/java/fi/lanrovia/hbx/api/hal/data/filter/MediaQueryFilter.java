/*
 * Builds a JSON media search query as a list of term maps (type, term, optional logic) plus
 * top-level parameters such as limit, view and page. toString turns both into one object, with the
 * terms under query.terms and the parameters as sibling keys. The constructor that takes callbacks
 * and a representation also reads the server's filter options: it records option names, which gate
 * setTitleTerm through hasOption, and loads category and provider choices either inline or by
 * background fetches of a linked list. Category name lookups only work once categories are loaded.
 * Several setters find an existing map of the same type and change it with put, so term maps read
 * from outside are copied into mutable maps first.
 */
package fi.lanrovia.hbx.api.hal.data.filter;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.alcom.R;
import fi.lanrovia.hbx.api.hal.JsonHelper;
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia;
import fi.lanrovia.hbx.api.hal.datastructures.MediaCategory;
import fi.lanrovia.hbx.api.hal.datastructures.MediaProvider;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTask;
import fi.lanrovia.hbx.api.hal.tasks.AsyncHALContentTaskBase;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;

/**
 * Media filtering handler.
 */

public class MediaQueryFilter {
    /**
     * JSON key names and allowed term values for the query document; the LOGIC_* strings are the
     * values checkLogic compares against.
     */
    public static final String QUERY = "query";
    public static final String TERMS = "terms";
    public static final String TYPE = "type";
    public static final String TERM = "term";
    public static final String LIMIT = "limit";
    public static final String VIEW = "view";
    public static final String PAGE = "page";
    public static final String LOGIC = "logic";
    public static final String PROFILE = "profile";
    public static final String PROVIDER = "provider";
    public static final String CATEGORY = "category";
    public static final String ORDER = "order";
    public static final String PLAYER = "player";
    public static final String START_INTERVAL = "start-interval";
    public static final String ACCESS = "access";
    public static final String ACCESS_TERM_VOD = "vod";
    public static final String ACCESS_TERM_SERVICE = "service";
    public static final String ACCESS_TERM_OPEN = "open";
    public static final String CHANNEL = "channel";
    public static final String CHANNEL_TYPE = "channel-type";
    public static final String LOGIC_SHOULD = "should";
    public static final String LOGIC_MUST = "must";
    public static final String LOGIC_MUST_NOT = "must-not";
    public static final String RADIO = "radio";
    public static final String TV = "tv";

    public Link queryLink;
    /**
     * Raw list of term maps, serialized in order under query.terms.
     */
    public ArrayList terms;
    /**
     * LinkedHashMap keeps the parameters in insertion order, so they appear in the JSON in the
     * order they were set.
     */
    public Map parameters;
    public Context context;
    /**
     * Names of the options the server offered; stays null unless getOptionsFromRR ran, and
     * hasOption treats null as no options.
     */
    public List optionNames;
    public List providers;
    /**
     * Null until categories are loaded inline or by getCategoriesData; hasCategories and the name
     * lookups depend on this.
     */
    public List categories;
    /**
     * The last started fetch for categories; it is kept so that a new fetch can cancel the
     * previous one.
     */
    public AsyncHALContentTask categoriesTask = null;
    public AsyncHALContentTask providersTask = null;
    public AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks callbacks;

    /**
     * setView writes each constant as its lowercase name, for example PARTIAL becomes "partial".
     */
    public enum MediaView {
        EXTENDED,
        FULL,
        PARTIAL,
        LINK
    }

    public MediaQueryFilter() {
        terms = new ArrayList();
        parameters = new LinkedHashMap();
    }

    public MediaQueryFilter(Map terms) {
        this.terms = new ArrayList();

        if ((terms != null) && terms.containsKey("terms")) {
            // Each term map is copied into a HashMap so that later calls such as addProfile or
            // addCategoriesTerm can change it in place with put.
            for (Object rrterm : (ArrayList)terms.get("terms")) {
                Map t = (Map) rrterm;
                Map nt = new HashMap();  // Fixing read-only map.
                nt.putAll(t);
                this.terms.add(nt);
            }
        }

        this.parameters = new LinkedHashMap();
    }

    public MediaQueryFilter(Link queryLink) {
        terms = new ArrayList();
        parameters = new LinkedHashMap();
        this.queryLink = queryLink;
    }

    public MediaQueryFilter(@NonNull AsyncHALContentTaskBase.AsyncHALContentTaskBaseCallbacks callbacks,
                            ReadableRepresentation rr) {
        terms = new ArrayList();
        // This constructor does not set parameters itself; getOptionsFromRR, called at the end,
        // creates the parameter map and the option name list.
        context = callbacks.getCallbackContext();
        this.callbacks = callbacks;
        this.queryLink = rr.getLinkByRel(context.getString(R.string.xrtv_query));
        getOptionsFromRR(rr);
    }

    // Copy ctor
    public MediaQueryFilter(MediaQueryFilter mediaFilter) {
        if (mediaFilter != null) {
            // Copies the list only: the term maps are shared, so a put on one of them is seen by
            // both filters. Parameters, options and loaded categories or providers are not copied.
            terms = new ArrayList(mediaFilter.getTerms());
            queryLink = mediaFilter.getQueryLink();
        }
        else {
            terms = new ArrayList();
        }

        parameters = new LinkedHashMap();
    }

    public MediaQueryFilter(@NonNull ReadableRepresentation rr) {
        terms = new ArrayList();

        // Reads query.terms from the representation; with no query value the filter starts empty.
        Map query = (Map)rr.getValue(QUERY);
        if (query != null) {
            for (Object rrterm : (ArrayList)query.get(TERMS)) {
                Map t = (Map) rrterm;
                Map nt = new HashMap();  // Fixing read-only map.
                nt.putAll(t);
                terms.add(nt);
            }
        }

        parameters = new LinkedHashMap();
    }

    public MediaQueryFilter of(String filterString)  {
        try {
            HashMap<String, Object> filter = new ObjectMapper().readValue(filterString, HashMap.class);
            filter.toString();
        }
        catch (IOException error) {
            Log.w("MediaQueryFilter", error.getMessage(), error.getCause());
        }

        return new MediaQueryFilter();
    }

    public final void checkLogic(String logic, @NonNull String... allowed) {
        // The allowed values are non-null constants, so a null logic also fails this check and
        // throws IllegalStateException.
        if (Arrays.asList(allowed).contains(logic) == false) {
            throw new IllegalStateException("Valid logic is: " + Arrays.toString(allowed));
        }
    }

    public MediaQueryFilter addTerm(Optional optionalTerm) {
        // An absent Optional leaves the filter unchanged and still returns it for chaining.
        if (optionalTerm.isPresent() == false) {
            return this;
        }
        return addTerm((Term)optionalTerm.get());
    }

    public MediaQueryFilter addTerm(Optional optionalTerm, Logic l) {
        if (optionalTerm.isPresent() == false) {
            return this;
        }
        return addTerm((Term)optionalTerm.get(), l);
    }

    public MediaQueryFilter addTerm(Term term) {
        if (term == null) {
            return this;
        }

        // A null term type is still accepted, but a null term value throws NullPointerException.
        Preconditions.checkNotNull(term.getTerm());

        // Stored as an ImmutableMap of type and term with no logic key, unlike the setters below,
        // which build LinkedHashMaps.
        terms.add(
            ImmutableMap.of(
                TYPE, term.getType(),
                TERM, term.getTerm()
            )
        );

        return this;
    }

    public MediaQueryFilter addTerm(Term term, Logic l) {
        if (term == null) {
            return this;
        }

        Preconditions.checkNotNull(term.getTerm());

        // The logic string comes from l.getLogic() and is stored as a third key.
        String logic = l.getLogic();
        terms.add(
            ImmutableMap.of(
                TYPE, term.getType(),
                TERM, term.getTerm(),
                LOGIC, logic
            )
        );

        return this;
    }

    public String getTerm(String type) {
        Iterator it = terms.iterator();
        while (it.hasNext()) {
            Map term = (Map)it.next();
            // Returns the term value of the first map whose type matches, or null when none does.
            if (((String)term.get(TYPE)).equals(type)) {
                return (String)term.get(TERM);
            }
        }
        return null;
    }

    public String getValueForTerm(String valueKey) {
        Iterator it = terms.iterator();
        while (it.hasNext()) {
            Map term = (Map)it.next();
            // Matches any map where valueKey equals any value, whether type, term or logic, and
            // returns that map's term.
            if (term.containsValue(valueKey)) {
                return (String)term.get(TERM);
            }
        }
        return null;
    }

    public void setAccessTerm(@NonNull String accessTerm, String logic) {
        // Access terms accept only "should" or "must-not"; anything else throws before a term is
        // added.
        checkLogic(logic, LOGIC_SHOULD, LOGIC_MUST_NOT);

        Map term = new LinkedHashMap();
        term.put(TYPE, ACCESS);
        term.put(TERM, accessTerm);
        term.put(LOGIC, logic);

        terms.add(term);
    }

    public MediaQueryFilter setChannelTypeTerm(@NonNull String term, String logic) {
        // Channel type terms accept only "must" or "must-not".
        checkLogic(logic, LOGIC_MUST, LOGIC_MUST_NOT);

        Map map = new LinkedHashMap();
        map.put(TYPE, CHANNEL_TYPE);
        map.put(TERM, term);
        map.put(LOGIC, logic);

        terms.add(map);

        return this;
    }

    public MediaQueryFilter addCategoriesTerm(Collection mediaCategories) {
        // Passes a null logic, so no logic key is written unless an existing map was merged.
        addCategoriesTerm(mediaCategories, null);
        return this;
    }

    public MediaQueryFilter addCategoriesTerm(Collection mediaCategories, Logic l) {
        if ((mediaCategories == null) || (mediaCategories.size() == 0)) {
            return this;
        }

        // Joins the categories' datalist terms with single spaces in iteration order; for two
        // categories with terms a and b the result is "a b".
        String categoryTerms = "";
        Map categoryMap = null;
        for (MediaCategory mc : (Collection<MediaCategory>)mediaCategories) {
            if (categoryTerms.isEmpty()) {
                categoryTerms = mc.getDatalistTerm();
            }
            else {
                categoryTerms = categoryTerms.concat(" ").concat(mc.getDatalistTerm());
            }
        }

        for (Object objMap : terms) {
            Map map = (Map)objMap;
            if (map.get(TYPE).equals(CATEGORY)) {
                if ((map.get(TERM)) == l) {
                    String combinedTerms = ((String)map.get(TERM)).concat(" ").concat(categoryTerms);
                    categoryMap = map;
                    categoryMap.put(TERM, combinedTerms);
                }
            }
        }

        // When no existing category map was merged, a new one is appended; a non-null l then sets
        // the logic key from l.toString() on whichever map was used.
        if (categoryMap == null) {
            categoryMap = new LinkedHashMap();
            categoryMap.put(TYPE, CATEGORY);
            categoryMap.put(TERM, categoryTerms);
            terms.add(categoryMap);
        }
        if (l != null) {
            categoryMap.put(LOGIC, l.toString());
        }

        return this;
    }

    @NonNull
    public ImmutableSet setCategoryTermsByName(String[] categoryNames) {
        // Duplicate names collapse when the array is copied into a set.
        return setCategoryTermsByName(ImmutableSet.copyOf(categoryNames));
    }

    @NonNull
    public ImmutableSet setCategoryTermsByName(Collection categoryNames) {
        ImmutableSet.Builder<MediaCategory> categoryBuilder = ImmutableSet.builder();

        HashSet<String> inCategorySet = new HashSet<>(categoryNames);
        // Returns an empty set and adds no term until categories are loaded.
        if (categories == null) return categoryBuilder.build();

        // Walks the loaded categories in order and, for each, looks for a matching name among the
        // names still unmatched. A matched name is removed, so it selects one category only, and
        // the loop ends early once every name is matched. For names {News, Sports} and categories
        // [Sports, Movies, News] the result is {Sports, News}.
        Iterator it = categories.iterator();
        while (it.hasNext()) {
            MediaCategory n = (MediaCategory)it.next();
            if ((inCategorySet.size() == 0)) {
                break;
            }

            Optional<String> inDeleteCategory = Optional.absent();
            Optional<MediaCategory> inAddCategory = Optional.absent();
            Iterator inCategoryIt = inCategorySet.iterator();
            while (inCategoryIt.hasNext()) {
                String inCategory = (String)inCategoryIt.next();
                if ( n.getName().equals(inCategory) ) {
                    inAddCategory = Optional.of(n);
                    inDeleteCategory = Optional.of(inCategory);
                    break;
                }
            }
            if (inAddCategory.isPresent()) {
                categoryBuilder.add(inAddCategory.get());
            }
            if (inDeleteCategory.isPresent()) {
                inCategorySet.remove(inDeleteCategory.get());
            }
        }

        ImmutableSet<MediaCategory> filteredCategories = categoryBuilder.build();

        // A single category term is added only when at least one name matched; the returned set
        // tells the caller which names were found.
        if (filteredCategories.size() > 0) {
            addCategoriesTerm(filteredCategories);
        }

        return filteredCategories;
    }

    public boolean setCategoryTermByName(String categoryName) {
        if (categories == null) {
            return false;
        }

        Iterator it = categories.iterator();
        while (it.hasNext()) {
            MediaCategory n = (MediaCategory)it.next();
            // Takes the first category with this exact name; returns false both when categories
            // are not loaded and when no name matches.
            if (n.getName().equals(categoryName)) {
                addCategoriesTerm(Collections.singletonList(n));
                return true;
            }
        }

        return false;
    }

    public MediaQueryFilter addProvidersTerm(Collection mediaProviders) {
        if ((mediaProviders == null) || (mediaProviders.size() == 0)) {
            return this;
        }

        String providerTerms = "";

        for (MediaProvider mp : (Collection<MediaProvider>)mediaProviders) {
            if (providerTerms.isEmpty()) {
                providerTerms = mp.getDatalistTerm();
            }
            else {
                providerTerms = providerTerms.concat(" ").concat(mp.getDatalistTerm());
            }
        }

        // Each call appends a new provider map with logic "must"; earlier provider maps are not
        // merged.
        Map providerMap = new LinkedHashMap();
        providerMap.put(TYPE, PROVIDER);
        providerMap.put(TERM, providerTerms);
        providerMap.put(LOGIC, LOGIC_MUST);
        terms.add(providerMap);

        return this;
    }

    public MediaQueryFilter addProfile(MediaProfileTerm profileType) {
        Map profileMap = null;
        String profileValue = "";
        Iterator mapsI = terms.iterator();

        while (mapsI.hasNext()) {
            Map tm = (Map)mapsI.next();
            Object t = tm.get(TYPE);

            // Appends to the first existing profile map, separated by a space. For example, an
            // existing term x plus PROGRAM gives "x " followed by PROGRAM's term; with no profile
            // map, a new one holds just the new term.
            if (t.equals(PROFILE)) {
                profileMap = tm;
                profileValue = profileMap.get(TERM) + " ";
                break;
            }
        }
        if (profileMap == null) {
            profileMap = new LinkedHashMap();
            profileMap.put(TYPE, PROFILE);
            terms.add(profileMap);
        }

        String concatTerm = profileValue + profileType.getTerm();
        profileMap.put(TERM, concatTerm);

        return this;
    }

    public MediaQueryFilter setProfile(MediaProfileTerm profileType) {
        Map profileMap = null;
        Iterator mapsI = terms.iterator();
        while (mapsI.hasNext()) {
            Map tm = (Map)mapsI.next();
            Object type = tm.get(TYPE);

            // Unlike addProfile, this replaces the term of every profile map rather than
            // appending, and adds a new map only when none exists.
            if (type.equals(PROFILE)) {
                profileMap = tm;
                profileMap.put(TERM, profileType.getTerm());
            }
        }
        if (profileMap == null) {
            profileMap = new LinkedHashMap();
            profileMap.put(TYPE, PROFILE);
            profileMap.put(TERM, profileType.getTerm());
            terms.add(profileMap);
        }

        return this;
    }

    public void setChannelStringsTerm(@NonNull List mediaChannels) {
        // This local map shadows the terms field, which is why the final add goes through
        // this.terms.
        Map terms = new LinkedHashMap();
        String channelName = "";
        // Channel names are joined with spaces; an empty list yields a channel term whose value is
        // "".
        for (String c : (List<String>) mediaChannels) {
            if (channelName.isEmpty()) {
                channelName = c;
            }
            else {
                channelName = channelName.concat(" ").concat(c);
            }
        }
        terms.put(TYPE, CHANNEL);
        terms.put(TERM, channelName);
        this.terms.add(terms);
    }

    public void setChannelObjectListFilter(List mediaChannels) {
        setChannelObjectsTerm(mediaChannels);
        // Besides the channel term, sets a 300-item limit and the partial view.
        setLimit(300);
        setView(MediaView.PARTIAL);
    }

    public void setChannelObjectsTerm(@NonNull List mediaChannels) {
        Map terms = new LinkedHashMap();
        String channelName = "";
        for (ChannelMedia c : (List<ChannelMedia>) mediaChannels) {
            if (channelName.isEmpty()) {
                channelName = c.getChannelTerm();
            }
            else {
                channelName = channelName.concat(" ").concat(c.getChannelTerm());
            }
        }
        terms.put(TYPE, CHANNEL);
        terms.put(TERM, channelName);
        this.terms.add(terms);
    }

    public MediaQueryFilter setOrderByTerm(String orderByTerm) {
        Map orderTerm = new LinkedHashMap();

        // A null order term leaves the filter unchanged.
        if (orderByTerm == null) {
            return this;
        }

        orderTerm.put(TYPE, ORDER);
        orderTerm.put(TERM, orderByTerm);
        terms.add(orderTerm);

        return this;
    }

    public void setTitleTerm(@NonNull String titleTerm, String logic) {
        checkLogic(logic, LOGIC_SHOULD);

        // The title term is dropped silently unless the server listed a "title" option; filters
        // not built from an options representation never have one.
        if (hasOption("title") == false) {
            return;
        }

        Map term = new LinkedHashMap();
        term.put(TYPE, "title");
        term.put(TERM, titleTerm);
        term.put(LOGIC, logic);

        terms.add(term);
    }

    public void setDayFilter(DateTime dateTime) {
        DateTime nextDate = dateTime.plusDays(1);
        // The interval runs from the start of the given day to the start of the next day, covering
        // one whole local day in milliseconds.
        addTerm(IntervalTerm.of(dateTime.withTimeAtStartOfDay().getMillis(), nextDate.withTimeAtStartOfDay().getMillis()));
        setLimit(300);
        setView(MediaView.PARTIAL);
    }

    public void setTodayFilter() {
        DateTime today = new DateTime();
        DateTime nextDay = today.plusDays(1);

        // Same one-day interval for the current day, plus a PROGRAM profile term.
        addTerm(IntervalTerm.of(today.withTimeAtStartOfDay().getMillis(), nextDay.withTimeAtStartOfDay().getMillis()));
        addProfile(MediaProfileTerm.PROGRAM);
        setLimit(300);
        setView(MediaView.PARTIAL);
    }

    public void setTwoWeekFilter() {
        DateTime now = new DateTime();
        DateTime twoWeeks = new DateTime().plusDays(14);

        // Starts at the beginning of today and ends at the start of the day 15 days ahead, so it
        // covers today plus the next 14 days.
        addTerm(IntervalTerm.of(now.withTimeAtStartOfDay().getMillis(), twoWeeks.plusDays(1).withTimeAtStartOfDay().getMillis()));
        setLimit(300);
        setView(MediaView.PARTIAL);
    }

    public MediaQueryFilter setLimit(int limit) {
        parameters.put(LIMIT, String.valueOf(limit));
        return this;
    }

    public MediaQueryFilter setView(MediaView view) {
        String viewString = "";

        switch(view) {
            case EXTENDED:
                viewString = "extended";
                break;
            case FULL:
                viewString = "full";
                break;
            case PARTIAL:
                viewString = "partial";
                break;
            case LINK:
                viewString = "link";
                break;
        }

        parameters.put(VIEW, viewString);

        return this;
    }

    public MediaQueryFilter setPage(int page) {
        // Pages start at 1; zero or a negative page throws IllegalArgumentException.
        Preconditions.checkArgument(page > 0);
        parameters.put(PAGE, String.valueOf(page));

        return this;
    }

    public MediaQueryFilter setPlayerTerm(@NonNull String playerTerm, String logic) {
        // Player terms accept only "should".
        checkLogic(logic, LOGIC_SHOULD);

        Map map = new LinkedHashMap();
        map.put(TYPE, PLAYER);
        map.put(TERM, playerTerm);
        map.put(LOGIC, logic);

        terms.add(map);

        return this;
    }

    public boolean hasTerms() {
        return (terms.isEmpty() == false);
    }

    public ArrayList getTerms() {
        return terms;
    }

    // Set query link
    public MediaQueryFilter setQueryLink(Link link) {
        this.queryLink = link;
        return this;
    }

    // Get effective query link
    public Link getQueryLink() {
        return queryLink;
    }

    public boolean hasCategories() {
        return categories != null;
    }

    public boolean hasProviders() {
        return providers != null;
    }

    public void getOptionsFromRR(ReadableRepresentation rr) {
        // Resets parameters and option names even for a null rr, so limit, view and page set
        // before this call are lost.
        parameters = new LinkedHashMap();
        optionNames = new LinkedList();

        if (rr == null) {
            return;
        }

        List options = (List)rr.getValue("options");
        String optionsMessage = "Got options" + options.toString();

        for (Object o : options) {
            Map option = (Map) o;

            String optionName = (String)option.get("name");
            optionNames.add(optionName);

            switch (optionName) {
                case "order":
                    List terms = new LinkedList();
                    List optionTerms = (List)option.get("options");

                    for (Object term : optionTerms) {
                        Map orderTerm = (Map)term;

                        Object label = orderTerm.get("label");
                        Object value = orderTerm.get("value");
                        terms.add(new Pair(label, value));
                    }
                    break;
                case "category":
                    // Inline category options become MediaCategory objects right away; otherwise
                    // the option's "list" value names the link rel to fetch them from.
                    if (option.containsKey("options")) {
                        List op = (List)option.get("options");
                        List l = new LinkedList<MediaCategory>();

                        for (Object o1 : op) {
                            Map m = (Map) o1;
                            l.add(new MediaCategory(m));
                        }
                        categories = l;
                    }
                    else {
                        Link link = rr.getLinkByRel((String)option.get("list"));
                        getCategoriesData(link);
                    }
                    break;
                case "provider":
                    if (option.containsKey("options")) {
                        // Inline providers are read from the representation's embedded
                        // xrtv:provider-option resources, not from the option map itself.
                        loadProviders(rr);
                    }
                    else {
                        Link link = rr.getLinkByRel((String)option.get("list"));
                        getProviderData(link);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    public final boolean hasOption(@NonNull String optionName) {
        if (optionNames == null) {
            return false;
        }

        for (String option : (List<String>)optionNames) {
            if (optionName.equals(option)) {
                return true;
            }
        }

        return false;
    }

    public final void loadProviders(@NonNull ReadableRepresentation rr) {
        List providers = new LinkedList();
        List l = rr.getResourcesByRel("xrtv:provider-option");
        for (Object o: l) {
            ReadableRepresentation r = (ReadableRepresentation)o;
            providers.add(new MediaProvider(r));
        }
        // The whole provider list is replaced, never merged with earlier results.
        this.providers = providers;
    }

    public void setMediaCategoryOptionsRR(@NonNull List options) {
        List categories = new LinkedList();
        for (Object o : options) {
            ReadableRepresentation r = (ReadableRepresentation)o;
            categories.add(new MediaCategory(r));
        }

        this.categories = categories;
    }

    public void getCategoriesData(Link link) {
        // A previous category fetch is cancelled, so only the newest request stores its
        // categories.
        if (categoriesTask != null) {
            categoriesTask.cancel(true);
        }
        categoriesTask = new AsyncHALContentTask(callbacks, R.id.async_task_load_category_options) {
            @Override
            public void onPostExecute(Void aVoid) {
                List options = null;
                if (getTaskRR() != null) {
                    // Categories are stored before the base onPostExecute runs; when the fetch
                    // returns no representation or no items, the previous categories stay.
                    options = getTaskRR().getResourcesByRel(getContext().getString(R.string.xrtv_media_item));
                    if (options != null) {
                        setMediaCategoryOptionsRR(options);
                    }
                }
                super.onPostExecute(aVoid);
            }
        };
        // The limit is appended with "&", so the link's href is expected to already hold a query
        // string.
        categoriesTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link.getHref().concat("&" + LIMIT + "=300"));
    }

    public void getProviderData(Link link) {
        // A previous provider fetch is cancelled, so an older response cannot replace newer
        // providers.
        if (providersTask != null) {
            providersTask.cancel(true);
        }
        providersTask = new AsyncHALContentTask(callbacks, R.id.async_task_load_provider_options) {
            @Override
            public void onPostExecute(Void aVoid) {
                if (getTaskRR() != null) {
                    loadProviders(getTaskRR());
                }
                super.onPostExecute(aVoid);
            }
        };
        // Like the category fetch, but it also asks for the full view of each provider.
        providersTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, link.getHref().concat("&" + LIMIT + "=300").concat("&view=full"));
    }

    public boolean hasTerm(String filterByTerm) {
        Iterator termsI = terms.iterator();
        while (termsI.hasNext()) {
            Map term = (Map)termsI.next();
            // Tests the type key only; the term value and logic are ignored.
            if (term.get(TYPE).equals(filterByTerm)) {
                return true;
            }
        }
        return false;
    }

    // Return JSON query string
    @Override
    public String toString() {
        // Produces an object like {"query":{"terms":[...]},"limit":"300","view":"partial"}, with
        // parameters after query in insertion order.
        Map query = new LinkedHashMap();
        Map queryMap = new HashMap();
        queryMap.put(TERMS, terms);
        query.put(QUERY, queryMap);
        query.putAll(parameters);

        ObjectMapper mapper = JsonHelper.getObjectMapper();
        String queryString = null;
        try {
            queryString = mapper.writeValueAsString(query);
        }
        catch (JsonProcessingException error) {
            error.printStackTrace();
        }

        // Returns null when Jackson cannot serialize the map; the error is only printed.
        return queryString;
    }

}
