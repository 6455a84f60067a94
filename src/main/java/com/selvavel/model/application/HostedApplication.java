/*
 * Models an application of type HOSTED: its context path, resource URL, resource authorization,
 * manifest, plugins and active version id. Its version list lives in an owned
 * ApplicationVersionCollection, and the version getter, setter and selectors all delegate to it.
 * For local hosted applications, derived getters split the stored resourceUrl into two parts: a
 * system part built from owner, context path and active version, and a user part with the leading
 * segments removed. These derived getters are excluded from JSON. copy() builds a new instance
 * from the user part, and Builderr gathers values, attributes as parallel lists, before calling
 * the full constructor.
 */
package com.selvavel.model.application;

import com.selvavel.model.idtype.GId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

import org.svenson.JSONProperty;
import org.svenson.JSONTypeHint;

public class HostedApplication extends Application implements ApplicationWithVersions {
    public static final String CONTEXT_PATH = "contextPath";
    public static final String RESOURCE_URL = "resourceUrl";
    public static final String MANIFEST = "manifest";
    public static final String IMPORTS = "imports";

    private String contextPath;
    private String resourceUrl;
    private String resourceAuthorization;
    private String manifest;
    /**
     * Keeps insertion order; setPlugins replaces the whole set, possibly with null.
     */
    private Set<Plugin> plugins = new LinkedHashSet<>();
    private String activeVersionId;

    /**
     * Final and owned by this instance; getVersions, setVersions, selectVersion and selectBinaryId
     * all forward to it.
     */
    private final ApplicationVersionCollection versionCollection = new ApplicationVersionCollection();

    /**
     * Uses the no-argument super constructor, so the type must be set through the setter; this
     * class's string fields stay null and plugins stays empty.
     */
    public HostedApplication() {
        setType(ApplicationType.HOSTED);
    }

    /**
     * Passes null for the last two super arguments; all hosted-specific fields stay null.
     */
    public HostedApplication(GId id) {
        super(id, ApplicationType.HOSTED, null, null);
    }

    public HostedApplication(GId id, String name, String applicationKey, String contextPath, String resourceUrl, String resourceAuthorization, String manifest, String activeVersionId, Map<String, Object> attrs) {
        super(id, ApplicationType.HOSTED, name, applicationKey, attrs);
        this.contextPath = contextPath;
        this.resourceUrl = resourceUrl;
        this.resourceAuthorization = resourceAuthorization;
        this.manifest = manifest;
        this.activeVersionId = activeVersionId;
    }

    /**
     * Runs the shorter constructor first, then applies availability, owner and versions through
     * setters, so versions land in versionCollection.
     */
    public HostedApplication(GId id, String name, String applicationKey, String contextPath, String resourceUrl, String resourceAuthorization, String manifest, String activeVersionId, ApplicationAvailability availability, String ownerId, List<ApplicationVersion> versions, Map<String, Object> attrs) {
        this(id, name, applicationKey, contextPath, resourceUrl, resourceAuthorization, manifest, activeVersionId, attrs);
        this.setAvailability(availability);
        this.setOwnerId(ownerId);
        this.setVersions(versions);
    }

    /**
     * ignoreIfNull leaves manifest out of serialized JSON when it is null.
     */
    @JSONProperty(ignoreIfNull = true)
    public String getManifest() {
        return this.manifest;
    }

    @JSONProperty(ignore = true)
    public String getSystemResourceUrl() {
        // Only when isLocalAndHostedApplication() holds does it combine owner id, context path and
        // active version id through BinaryApplication; otherwise the result is null.
        if (isLocalAndHostedApplication())
            return BinaryApplication.getApplicationVersionContextPath(getOwnerId(), contextPath, activeVersionId);
        return null;
    }

    /**
     * Returns the resourceUrl without the owner and context path prefix when it contains them.
     */
    @JSONProperty(ignore = true)
    public String getUserResourceUrl() {
        // Stripping needs both conditions; otherwise the stored value is returned unchanged, null
        // included.
        if (isLocalAndHostedApplication()) {
            if (containsSystemInformation(this)) {
                return transformToNonSystemResourceUrl(resourceUrl);
            }
        }
        return resourceUrl;
    }

    @JSONProperty(ignore = true)
    public String getSystemResourceUrlAndUserResourceUrl() {
        // Joins File.separator, the system part and the user part; a null system part is written
        // by String.format as the text "null".
        return String.format("%s%s%s", File.separator, this.getSystemResourceUrl(), this.getUserResourceUrl());
    }

    @JSONProperty(ignore = true)
    public boolean isResourceUrlChange() {
        // The composed string is never null, so a null stored resourceUrl always counts as a
        // change; otherwise any difference from the recomposed form reports true.
        return !this.getSystemResourceUrlAndUserResourceUrl()
                .equals(this.getResourceUrl());
    }

    @JSONTypeHint(Plugin.class)
    public void setPlugins(Set<Plugin> plugins) {
        this.plugins = plugins;
        // Points each plugin back at this application; a null set is stored as is and the loop is
        // skipped.
        if (plugins != null) {
            for (Plugin p : plugins) {
                p.setApplication(this);
            }
        }
    }

    @JSONProperty(ignore = true)
    public Boolean isActiveVersionId(String activeVersionId) {
        // False for a null argument, so a null id never matches even when this application's own
        // id is also null.
        return activeVersionId != null && activeVersionId.equals(this.getActiveVersionId());
    }

    @Override
    public boolean hasActiveVersionId() {
        // Checks presence only, not whether a version with that id exists in versionCollection.
        return this.getActiveVersionId() != null;
    }

    private boolean containsSystemInformation(HostedApplication hostedApplication) {
        String resourceUrl = hostedApplication.getResourceUrl();
        String contextPath = hostedApplication.getContextPath();
        String ownerTenantId = hostedApplication.getOwnerId();

        // Looks anywhere in the URL, not only at its start, for ownerId, File.separator and
        // contextPath joined; a null owner or context path is formatted as the text "null".
        return resourceUrl != null && resourceUrl.contains(String.format("%s%s%s", ownerTenantId, File.separator, contextPath));
    }

    private static String transformToNonSystemResourceUrl(String resourceUrl) {
        if (resourceUrl == null) {
            return null;
        }
        // split drops trailing empty strings, so a trailing slash is noted here and restored at
        // the end: "/o/c/v/app/" becomes "/app/".
        final boolean endWithSlash = resourceUrl.endsWith("/");
        // With a leading slash the first four parts are the empty string and three segments:
        // "/o/c/v/app/x" splits into ["", o, c, v, app, x] and yields "/app/x".
        final String[] parts = resourceUrl.split("/");
        // Fewer than four parts leaves the URL unchanged, e.g. "/o/c"; exactly four, as in
        // "/o/c/v", yields the empty string.
        if (parts.length < 4) {
            return resourceUrl;
        }
        String result = "";

        for (int i = 4; i < parts.length; i++) {
            result += "/" + parts[i];
        }
        result += endWithSlash ? "/" : "";
        return result;
    }

    @Override
    public @Nonnull
    HostedApplication copy() {
        // Uses the stripped user resource URL rather than the stored one and passes null for id,
        // name, key, context path and active version; plugins are not passed, so the copy starts
        // with an empty set.
        return new HostedApplication(null, null, null, null, getUserResourceUrl(), resourceAuthorization, manifest, null, getAvailability(), getOwnerId(), getVersions(), getAttrs());
    }

    @Override
    @JSONProperty(ignoreIfNull = true)
    @JSONTypeHint(ApplicationVersion.class)
    public List<ApplicationVersion> getVersions() {
        return versionCollection.getVersions();
    }

    @Override
    public void setVersions(List<ApplicationVersion> versions) {
        versionCollection.setVersions(versions);
    }

    @Override
    @JSONProperty(ignore = true)
    public Optional<ApplicationVersion> selectVersion(String versionOrTag) {
        // Matching rules for versionOrTag are entirely those of ApplicationVersionCollection.
        return versionCollection.selectVersion(versionOrTag);
    }

    @Override
    @JSONProperty(ignore = true)
    public Optional<String> selectBinaryId(String versionOrTag) {
        return versionCollection.selectBinaryId(versionOrTag);
    }

    /**
     * Only way to get a builder from outside the package, since its constructor is
     * package-private.
     */
    public static Builderr hostedApplication() {
        return new Builderr();
    }

    public String getContextPath() {
        return this.contextPath;
    }

    public String getResourceUrl() {
        return this.resourceUrl;
    }

    public String getResourceAuthorization() {
        return this.resourceAuthorization;
    }

    public Set<Plugin> getPlugins() {
        return this.plugins;
    }

    public String getActiveVersionId() {
        return this.activeVersionId;
    }

    public void setContextPath(String contextPath) {
        this.contextPath = contextPath;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public void setResourceAuthorization(String resourceAuthorization) {
        this.resourceAuthorization = resourceAuthorization;
    }

    public void setManifest(String manifest) {
        this.manifest = manifest;
    }

    public void setActiveVersionId(String activeVersionId) {
        this.activeVersionId = activeVersionId;
    }

    @Override
    public String toString() {
        return "HostedApplication(super=" + super.toString() + ", contextPath=" + this.getContextPath() + ", resourceUrl=" + this.getResourceUrl() + ", resourceAuthorization=" + this.getResourceAuthorization() + ", manifest=" + this.getManifest() + ", plugins=" + this.getPlugins() + ", activeVersionId=" + this.getActiveVersionId() + ", versionCollection=" + this.versionCollection + ")";
    }

    /**
     * Attributes are buffered as parallel key and value lists that stay index-aligned because
     * attr, attrs and clearAttrs always change both together.
     */
    public static class Builderr {
        private GId id;
        private String name;
        private String applicationKey;
        private String contextPath;
        private String resourceUrl;
        private String resourceAuthorization;
        private String manifest;
        private String activeVersionId;
        private ApplicationAvailability availability;
        private String ownerId;
        private List<ApplicationVersion> versions;
        private ArrayList<String> attrKeys;
        private ArrayList<Object> attrValues;

        Builderr() {
        }

        public Builderr id(GId id) {
            this.id = id;
            return this;
        }

        public Builderr name(String name) {
            this.name = name;
            return this;
        }

        public Builderr applicationKey(String applicationKey) {
            this.applicationKey = applicationKey;
            return this;
        }

        public Builderr contextPath(String contextPath) {
            this.contextPath = contextPath;
            return this;
        }

        public Builderr resourceUrl(String resourceUrl) {
            this.resourceUrl = resourceUrl;
            return this;
        }

        public Builderr resourceAuthorization(String resourceAuthorization) {
            this.resourceAuthorization = resourceAuthorization;
            return this;
        }

        public Builderr manifest(String manifest) {
            this.manifest = manifest;
            return this;
        }

        public Builderr activeVersionId(String activeVersionId) {
            this.activeVersionId = activeVersionId;
            return this;
        }

        public Builderr availability(ApplicationAvailability availability) {
            this.availability = availability;
            return this;
        }

        public Builderr ownerId(String ownerId) {
            this.ownerId = ownerId;
            return this;
        }

        public Builderr versions(List<ApplicationVersion> versions) {
            this.versions = versions;
            return this;
        }

        public Builderr attr(String attrKey, Object attrValue) {
            // Both lists are created together on first use, so a null attrKeys means attrValues is
            // null too.
            if (this.attrKeys == null) {
                this.attrKeys = new ArrayList<String>();
                this.attrValues = new ArrayList<Object>();
            }

            // Duplicate keys are kept at this point; build() resolves them.
            this.attrKeys.add(attrKey);
            this.attrValues.add(attrValue);
            return this;
        }

        public Builderr attrs(Map<? extends String, ? extends Object> attrs) {
            // Rejects a null map explicitly rather than treating it as empty.
            if (attrs == null) throw new NullPointerException("attrs cannot be null");
            if (this.attrKeys == null) {
                this.attrKeys = new ArrayList<String>();
                this.attrValues = new ArrayList<Object>();
            }

            for (java.util.Map.Entry<? extends String, ? extends Object> $lombokEntry : attrs.entrySet()) {
                this.attrKeys.add($lombokEntry.getKey());
                this.attrValues.add($lombokEntry.getValue());
            }
            return this;
        }

        public Builderr clearAttrs() {
            // Empties the lists but keeps them allocated, so build() then sees size 0 and returns
            // an empty map.
            if (this.attrKeys != null) {
                this.attrKeys.clear();
                this.attrValues.clear();
            }

            return this;
        }

        public HostedApplication build() {
            Map<String, Object> attrs;
            // Picks the map by attribute count: none gives the empty map, one gives a singleton,
            // more gives an ordered copy; every result is unmodifiable.
            switch (this.attrKeys == null ? 0 : this.attrKeys.size()) {
                case 0:
                    attrs = Collections.emptyMap();
                    break;
                case 1:
                    attrs = Collections.singletonMap(this.attrKeys.get(0), this.attrValues.get(0));
                    break;
                default:
                    // Capacity is about size plus a third: 5 keys give 1+5+(5-3)/3 = 6, and 2 keys
                    // give 1+2+(-1)/3 = 3 because integer division truncates toward zero; very
                    // large sizes cap at Integer.MAX_VALUE.
                    attrs = new LinkedHashMap<String, Object>(this.attrKeys.size() < 1073741824 ? 1 + this.attrKeys.size() + (this.attrKeys.size() - 3) / 3 : Integer.MAX_VALUE);
                    // A later duplicate key overwrites the earlier value while keeping the key's
                    // first position.
                    for (int $i = 0; $i < this.attrKeys.size(); $i++)
                        attrs.put(this.attrKeys.get($i), this.attrValues.get($i));
                    attrs = Collections.unmodifiableMap(attrs);
            }

            // Fields never set are passed as null, so versions may reach setVersions as null.
            return new HostedApplication(id, name, applicationKey, contextPath, resourceUrl, resourceAuthorization,manifest, activeVersionId, availability, ownerId, versions, attrs);
        }

        @java.lang.Override
        public String toString() {
            return "HostedApplication.Builderr(id=" + this.id + ", name=" + this.name + ", applicationKey=" + this.applicationKey + ", contextPath=" + this.contextPath + ", resourceUrl=" + this.resourceUrl + ", resourceAuthorization=" + this.resourceAuthorization + ", manifest=" + this.manifest + ", activeVersionId=" + this.activeVersionId + ", availability=" + this.availability + ", ownerId=" + this.ownerId + ", versions=" + this.versions + ", attrs$key=" + this.attrKeys + ", attrs$value=" + this.attrValues + ")";
        }
    }

}
