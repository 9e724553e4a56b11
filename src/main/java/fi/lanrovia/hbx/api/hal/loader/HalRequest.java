/*
 * Describes one backend call and runs it with execute on a loader's worker thread. The Builder
 * collects the method (GET unless set), path, body, an optional Transform and an ordered list of
 * Then steps, and build copies them into the request. toLoader wraps the request in a HalLoader.
 * execute makes the first call through a fresh HalReader and feeds each step the previous
 * representation until one yields null. It then transforms what is left and pairs it with the
 * reader's last response code in a HalResponse.
 */
package fi.lanrovia.hbx.api.hal.loader;

import android.content.Context;

import com.theoryinpractise.halbuilder.api.Link;
import com.theoryinpractise.halbuilder.api.ReadableRepresentation;

import fi.lanrovia.hbx.api.hal.HalReader;
import fi.lanrovia.hbx.api.hal.datastructures.forms.IntentForm;
import fi.lanrovia.hbx.api.hal.transform.Transform;

import java.util.ArrayList;
import java.util.List;

/**
 * A request to the backend as a loader runs it: GET the path, or POST the body (a query filter
 * or a form, which then carries its own target), follow the "then" steps, and transform the last
 * representation.
 */
public class HalRequest {
    public enum Method {
        GET, POST
    }

    /** A further step from a representation, e.g. following one of its links. */
    public interface Then {
        ReadableRepresentation apply(HalReader reader, ReadableRepresentation representation);
    }

    private final Method method;
    private final String path;
    private final Object body;
    private final Transform<?> transform;
    private final List<Then> steps;

    private HalRequest(Builder builder) {
        method = builder.method;
        path = builder.path;
        body = builder.body;
        transform = builder.transform;
        steps = builder.steps;
    }

    public static <T> Builder builder() {
        return new Builder();
    }

    /**
     * Follows the link with the given rel. A representation without that link yields null, which
     * ends the chain in execute.
     */
    public static Then thenOpenLinkByName(String rel) {
        return (reader, representation) -> {
            Link link = representation.getLinkByRel(rel);
            return link == null ? null : reader.getHal(link);
        };
    }

    public HalLoader toLoader(Context context) {
        return new HalLoader(context, this);
    }

    HalResponse execute(Context context) {
        // A new reader for each run, so the response code read at the end covers only this run's
        // calls, including those made by steps.
        HalReader reader = new HalReader(context, "xrtv");
        ReadableRepresentation representation;
        // A form body is sent by the form itself, so the path is not used for it.
        if (method == Method.POST && body instanceof IntentForm) {
            representation = reader.sendForm((IntentForm) body);
        } else if (method == Method.POST) {
            // Any other POST body is sent as its toString text, and a null body posts an empty
            // string.
            representation = reader.postHal(path, body == null ? "" : body.toString());
        } else {
            representation = reader.getHal(path);
        }
        // Steps run in the order they were added, each on the previous result. The first null
        // result skips the remaining steps and stays null.
        for (Then step : steps) {
            if (representation == null) {
                break;
            }
            representation = step.apply(reader, representation);
        }
        // With no transform, or with a null representation, the raw value becomes the body. For
        // example, a failed GET gives a null body together with the reader's response code.
        Object result = representation == null || transform == null ? representation : transform.transform(representation);
        return new HalResponse(result, reader.getResponseCode());
    }

    public static class Builder {
        private Method method = Method.GET;
        private String path;
        private Object body;
        private Transform<?> transform;
        private final List<Then> steps = new ArrayList<>();

        public Builder method(Method method) {
            this.method = method;
            return this;
        }

        public Builder path(String path) {
            this.path = path;
            return this;
        }

        public Builder body(Object body) {
            this.body = body;
            return this;
        }

        public Builder transform(Transform<?> transform) {
            this.transform = transform;
            return this;
        }

        public Builder then(Then step) {
            steps.add(step);
            return this;
        }

        public HalRequest build() {
            return new HalRequest(this);
        }
    }
}
