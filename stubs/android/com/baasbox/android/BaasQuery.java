// Stand-in for the BaasBox Android SDK client, talking to the stub server's BaaS API.
package com.baasbox.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;

public final class BaasQuery {
    private BaasQuery() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private String where;
        private String[] params = new String[0];
        private String orderBy;
        private int page;
        private int recordsPerPage = -1;
        private int skip;

        public Builder pagination(int page, int recordsPerPage) {
            this.page = page;
            this.recordsPerPage = recordsPerPage;
            return this;
        }

        public Builder skip(int skip) {
            this.skip = skip;
            return this;
        }

        public Builder orderBy(String orderBy) {
            this.orderBy = orderBy;
            return this;
        }

        public Builder where(String where) {
            this.where = where;
            return this;
        }

        public Builder whereParams(String... params) {
            this.params = params;
            return this;
        }

        /** Rows from skip + page * recordsPerPage on, recordsPerPage of them (all when no pagination). */
        public Criteria criteria() {
            return new Criteria(where, params, orderBy, recordsPerPage < 0 ? skip : skip + page * recordsPerPage,
                    recordsPerPage);
        }
    }

    /** Sent as {where, params, orderBy, skip, limit}. */
    public static final class Criteria {
        private final String where;
        private final String[] params;
        private final String orderBy;
        private final int skip;
        private final int limit;

        private Criteria(String where, String[] params, String orderBy, int skip, int limit) {
            this.where = where;
            this.params = params;
            this.orderBy = orderBy;
            this.skip = skip;
            this.limit = limit;
        }

        JSONObject json() throws JSONException {
            JSONObject json = new JSONObject().put("where", where).put("params", new JSONArray(Arrays.asList(params)))
                    .put("orderBy", orderBy).put("skip", skip);
            return limit < 0 ? json : json.put("limit", limit);
        }
    }
}
