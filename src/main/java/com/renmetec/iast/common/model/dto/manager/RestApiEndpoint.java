/*
 * Describes one REST endpoint by its handler method signature, URL, HTTP method and framework,
 * plus optional documented and authorized flags. The four identifying fields are final and
 * rejected when null by every constructor, throwing NullPointerException. Lombok equals and
 * hashCode use only those four fields, so the same endpoint seen with different flag values
 * compares equal. Setters are generated only for the two flags, since the other fields are final.
 */
package com.renmetec.iast.common.model.dto.manager;

import com.renmetec.iast.common.model.enums.Framework;

import java.beans.ConstructorProperties;
import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NonNull;

@Data
public final class RestApiEndpoint implements Serializable {
    @NonNull private final String methodSignature;
    @NonNull private final String url;
    @NonNull private final String httpMethod;
    @NonNull private final Framework framework;
    @EqualsAndHashCode.Exclude
    private Boolean isDocumented;
    @EqualsAndHashCode.Exclude
    private Boolean isAuthorized;

    @Override
    public String toString() {
        // For GET on /users this yields "[<framework>]GET (/users) <signature>", with no space
        // after the closing bracket. Each flag block is appended only when that flag is non-null,
        // so an unset flag is left out rather than printed as null.
        StringBuilder sb = new StringBuilder(200);
        sb.append("[").append(this.framework).append("]").append(this.httpMethod).append(" (").append(this.url).append(") ").append(this.methodSignature);
        if (this.isDocumented != null) {
            sb.append(" {Documented: ").append(this.isDocumented).append("}");
        }
        if (this.isAuthorized != null) {
            sb.append(" {Authorized: ").append(this.isAuthorized).append("}");
        }
        return sb.toString();
    }

    /**
     * Leaves both flags null, so toString omits them. All null checks run before any assignment,
     * so a bad call throws on the first null argument in parameter order.
     */
    public RestApiEndpoint(@NonNull String methodSignature, @NonNull String url, @NonNull String httpMethod, @NonNull Framework framework) {
        if (methodSignature == null) throw new NullPointerException("methodSignature is marked @NonNull but is null");
        if (url == null) throw new NullPointerException("url is marked @NonNull but is null");
        if (httpMethod == null) throw new NullPointerException("httpMethod is marked @NonNull but is null");
        if (framework == null) throw new NullPointerException("framework is marked @NonNull but is null");
        this.methodSignature = methodSignature;
        this.url = url;
        this.httpMethod = httpMethod;
        this.framework = framework;
    }

    /**
     * Sets only the documented flag; isAuthorized stays null until setIsAuthorized is called.
     */
    public RestApiEndpoint(@NonNull String methodSignature, @NonNull String url, @NonNull String httpMethod, @NonNull Framework framework, Boolean isDocumented) {
        if (methodSignature == null) throw new NullPointerException("methodSignature is marked @NonNull but is null");
        if (url == null) throw new NullPointerException("url is marked @NonNull but is null");
        if (httpMethod == null) throw new NullPointerException("httpMethod is marked @NonNull but is null");
        if (framework == null) throw new NullPointerException("framework is marked @NonNull but is null");
        this.methodSignature = methodSignature;
        this.url = url;
        this.httpMethod = httpMethod;
        this.framework = framework;
        this.isDocumented = isDocumented;
    }

    @ConstructorProperties({"methodSignature", "url", "httpMethod", "framework", "isDocumented", "isAuthorized"})
    public RestApiEndpoint(@NonNull String methodSignature, @NonNull String url, @NonNull String httpMethod, @NonNull Framework framework, Boolean isDocumented, Boolean isAuthorized) {
        if (methodSignature == null) throw new NullPointerException("methodSignature is marked @NonNull but is null");
        if (url == null) throw new NullPointerException("url is marked @NonNull but is null");
        if (httpMethod == null) throw new NullPointerException("httpMethod is marked @NonNull but is null");
        if (framework == null) throw new NullPointerException("framework is marked @NonNull but is null");
        this.methodSignature = methodSignature;
        this.url = url;
        this.httpMethod = httpMethod;
        this.framework = framework;
        this.isDocumented = isDocumented;
        this.isAuthorized = isAuthorized;
    }
}
