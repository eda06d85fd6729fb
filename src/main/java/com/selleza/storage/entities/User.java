/*
 * Defines the persisted user account, stored in the users collection with unique indexes on login
 * and email, and exposed as the JSON:API resource "users" behind the users:read permission.
 * Equality rests on the id alone. Device-group access lives in limitedToDeviceGroups. Its setter
 * keeps the default group from appearing next to others, and the add and remove methods and
 * canAccessAllDeviceGroups build on that rule. Deletion is soft: markDeleted scrambles identifying
 * fields and stamps deletedAt instead of removing the document.
 */
package com.selleza.storage.entities;

import com.selleza.exceptions.CannotDeleteException;
import com.selleza.security.Permissions;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnore;

import dev.morphia.annotations.Entity;
import dev.morphia.annotations.Field;
import dev.morphia.annotations.Id;
import dev.morphia.annotations.Index;
import dev.morphia.annotations.IndexOptions;
import dev.morphia.annotations.Indexes;
import dev.morphia.annotations.Reference;
import dev.morphia.annotations.Version;

import io.crnk.core.resource.annotations.JsonApiId;
import io.crnk.core.resource.annotations.JsonApiRelation;
import io.crnk.core.resource.annotations.JsonApiResource;
import io.crnk.core.resource.annotations.SerializeType;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.RandomStringUtils;
import org.apache.shiro.authz.annotation.RequiresPermissions;

@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
@Entity(
    value = User.COLLECTION_NAME,
    useDiscriminator = false
)
@Indexes({
    @Index(
            fields = @Field("login"),
            options = @IndexOptions(
                    unique = true,
                    name = "unique login"
            )
    ),
    @Index(
            fields = @Field("email"),
            options = @IndexOptions(
                    unique = true,
                    name = "unique e-mail"
            )
    )
})
@JsonAutoDetect
@AllArgsConstructor(access = AccessLevel.PACKAGE)
@NoArgsConstructor(access = AccessLevel.PACKAGE)
@JsonApiResource(type = "users")
@Permissions(get = @RequiresPermissions("users:read"))
public class User implements UserLabel {
    public static final String COLLECTION_NAME = "users";
    public static final String LIMITED_TO_DEVICE_GROUPS_FIELD_NAME = "limitedToDeviceGroups";
    public static final String ROLES_FIELD_NAME = "roles";

    // A no-args instance also starts with a fresh random UUID; equals and hashCode compare only
    // this value, so two users with the same id are equal whatever else differs.
    @Id @JsonApiId @EqualsAndHashCode.Include
    @Setter(AccessLevel.PACKAGE)
    private UUID id = UUID.randomUUID();

    // Morphia's version field, used for optimistic locking when saving.
    @Version
    @JsonIgnore
    @Setter(AccessLevel.PACKAGE)
    private Long version;

    @Setter(AccessLevel.PACKAGE)
    private Instant createdAt = Instant.now();

    private String login;
    private String email;
    private String fullName;

    @JsonIgnore
    private String passwordHash;

    @JsonIgnore
    private String twoFactorAuthSecret;

    private TwoFactorAuthStatus twoFactorAuthStatus;

    private Duration sessionTimeout;

    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "users" )
    @Reference(idOnly = true)
    private Set<Role> roles;

    @Setter(AccessLevel.PACKAGE)
    private Instant deletedAt = null;

    @JsonApiRelation(serialize = SerializeType.ONLY_ID, opposite = "users")
    @Reference(idOnly = true)
    private Set<DeviceGroup> limitedToDeviceGroups;

    @JsonIgnore
    public boolean isDeleted() {
        return deletedAt != null;
    }

    @Builder
    public User(String login, String email, String fullName, String passwordHash, TwoFactorAuthStatus twoFactorAuthStatus,
                 Duration sessionTimeout, Set<Role> roles, Set<DeviceGroup> limitedToDeviceGroups) {
        // Supplies a new UUID, a null version and the current time, and leaves twoFactorAuthSecret
        // and deletedAt null; the all-args constructor stores the device groups unchecked.
        this(
                UUID.randomUUID(),
                null,
                Instant.now(),

                login, email, fullName, passwordHash, null, twoFactorAuthStatus, sessionTimeout,
                roles, null, limitedToDeviceGroups
        );

        // Re-applies the groups through the validating setter, so building with a null set, or
        // with the default group plus others, throws IllegalArgumentException.
        setLimitedToDeviceGroups(limitedToDeviceGroups);
    }

    public Set<Role> getRoles() {
        // Callers get a read-only view, so changes must go through setRoles.
        if (roles != null) {
            return Collections.unmodifiableSet(roles);
        }
        return Collections.emptySet();
    }

    public void markDeleted() {
        if (isDeleted()) {
            throw new CannotDeleteException("User already deleted");
        }

        // Needs a non-null passwordHash; it is overwritten with random letters of the same length.
        passwordHash = RandomStringUtils.randomAlphabetic(passwordHash.length());
        roles = Collections.emptySet();
        // A random 17-letter login is reused as fullName and as the local part of an email like
        // login@<16 letters>-deleted, which frees the old login and email under the unique
        // indexes.
        login = RandomStringUtils.randomAlphabetic(17);
        fullName = login;
        email = login + "@" + RandomStringUtils.randomAlphabetic(16) + "-deleted";
        // Set last; a second call then fails the isDeleted check with CannotDeleteException.
        deletedAt = Instant.now();
    }

    public Set<DeviceGroup> getLimitedToDeviceGroups() {
        if (limitedToDeviceGroups != null) {
            return Collections.unmodifiableSet(limitedToDeviceGroups);
        }
        return Collections.emptySet();
    }

    public void setLimitedToDeviceGroups(Set<DeviceGroup> limitedToDeviceGroups) {
        if (limitedToDeviceGroups == null) { throw new IllegalArgumentException("Cannot set null as limitedToDeviceGroups"); }
        // Example with default group D: {D} or {A, B} pass, {D, A} throws; an empty set passes and
        // leaves canAccessAllDeviceGroups false.
        if(limitedToDeviceGroups.size() > 1 && limitedToDeviceGroups.stream().anyMatch(DeviceGroup::isDefault)) {
            throw new IllegalArgumentException("Cannot set more than one group with the default ALL group being one of them.");
        }
        this.limitedToDeviceGroups = limitedToDeviceGroups;
    }

    public void addToDeviceGroups(Set<DeviceGroup> deviceGroups) {
        // Replaces rather than merges when the user already has D or when only {D} is given: {D}
        // plus {A} becomes {A}, {A} plus {D} becomes {D}.
        if(canAccessAllDeviceGroups() || (deviceGroups.size() == 1 && deviceGroups.stream().allMatch(DeviceGroup::isDefault))) {
            setLimitedToDeviceGroups(deviceGroups);
        } else {
            // Merges into a copy because the getter returns an unmodifiable view; {A} plus {B}
            // becomes {A, B}, while a union like {A, D, B} is rejected by the setter.
            HashSet<DeviceGroup> newGroups = new HashSet<>(getLimitedToDeviceGroups());
            newGroups.addAll(deviceGroups);
            setLimitedToDeviceGroups(newGroups);
        }
    }

    public void removeFromDeviceGroups(Set<DeviceGroup> deviceGroups) {
        // Works on a copy, as the set may be unmodifiable, and without validation.
        limitedToDeviceGroups = new HashSet<>(getLimitedToDeviceGroups());
        // Removing the last group leaves an empty set, which canAccessAllDeviceGroups reports as
        // false.
        limitedToDeviceGroups.removeAll(deviceGroups);
    }

    @JsonIgnore
    public boolean canAccessAllDeviceGroups() {
        return getLimitedToDeviceGroups().stream().anyMatch(DeviceGroup::isDefault);
    }

    @JsonIgnore
    public boolean isSuperUser() {
        // True only when some role's permissions contain the literal "*"; a null or empty roles
        // field gives false.
        return CollectionUtils.isNotEmpty(roles) && roles.stream().anyMatch(role -> role.getPermissions().contains("*"));
    }

    @Override
    public String toString() {
        // Only the id is printed; passwordHash, the two-factor secret and all other fields are
        // left out.
        return new StringJoiner(", ", User.class.getSimpleName() + "[", "]"
        )
                .add("id=" + id)
                .toString();
    }

    public enum TwoFactorAuthStatus {
        ENABLED,
        DISABLED,
        FORCED
    }
}
