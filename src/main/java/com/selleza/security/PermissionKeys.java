/*
 * Defines the permission strings used across the application, one constant per resource and
 * action, each written as the resource name, a colon, and the action.
 */
package com.selleza.security;

/**
 * Fields of an interface are implicitly public, static and final, so each key is a compile-time
 * constant that can be used in annotations and switch labels.
 */
public interface PermissionKeys {

    /**
     * A double underscore in a constant's name stands for the colon in its value; the part before
     * it names the resource and the part after it, in lowercase, the action.
     */
    String CONFIGS__READ = "configs:read";
    String CONFIGS__SEARCH = "configs:search";
    String CONFIGS__CREATE = "configs:create";
    String CONFIG_RESTORES__READ = "config_restores:read";
    String CONFIG_RESTORES__CREATE = "config_restores:create";
    String DEVICES__READ = "devices:read";
    String DEVICES__CREATE = "devices:create";
    String DEVICES__UPDATE = "devices:update";
    String DEVICES__DELETE = "devices:delete";
    String DEVICE_STATUS__READ = "device_status:read";
    String DEVICE_STATUS__CHECK = "device_status:check";
    String PERFORMANCE_CHECK__READ = "performance_check:read";
    String ROLES__READ = "roles:read";
    String ROLES__CREATE = "roles:create";
    String ROLES__UPDATE = "roles:update";
    String ROLES__DELETE = "roles:delete";
    String SETTINGS__READ = "settings:read";
    String SETTINGS__CREATE = "settings:create";
    String USERS__READ = "users:read";
    String USERS__CREATE = "users:create";
    String USERS__UPDATE = "users:update";
    String USERS__DELETE = "users:delete";
    /**
     * Keys ending in _self are separate string values from their counterparts without the suffix,
     * so the two are assigned and checked as distinct keys.
     */
    String USERS__UPDATE_PASSWORDS = "users:update_passwords";
    String USERS__UPDATE_PASSWORD_SELF = "users:update_password_self";
    String USERS__FORCE_2FA = "users:force_2fa";
    String USERS__SETUP_2FA_SELF = "users:setup_2fa_self";
    String USERS__DISABLE_2FA = "users:disable_2fa";
    String USERS__DISABLE_2FA_SELF = "users:disable_2fa_self";
    String USERS__UPDATE_SELF = "users:update_self";
    String USERS__CREATE_TOKEN = "users:create_token";
    String USERS__WHOAMI = "users:whoami";
    String USERS__UPDATE_SESSION_TIMEOUT = "users:update_session_timeout";
    String USERS__UPDATE_SESSION_TIMEOUT_SELF = "users:update_session_timeout_self";
    String DEVICE_UPDATES__READ = "device_updates:read";
    String DEVICE_UPDATES__CREATE = "device_updates:create";
    String DEVICE_UPDATE_CHECKS__READ = "device_update_checks:read";
    String DEVICE_UPDATE_CHECKS__CREATE = "device_update_checks:create";
    String NOTES__READ = "notes:read";
    String NOTES__CREATE = "notes:create";
    String NOTES__DELETE = "notes:delete";
    String CONTACTS__READ = "contacts:read";
    String CONTACTS__CREATE = "contacts:create";
    String CONTACTS__DELETE = "contacts:delete";
    String CONTACTS__UPDATE = "contacts:update";
    String RRD__READ = "rrd:read";
    String RRD__CREATE = "rrd:create";
    String RRD__DELETE = "rrd:delete";
    String LOGS__READ = "logs:read";
    String LOGS__DELETE = "logs:delete";
    String PERMISSIONS__READ = "permissions:read";
    String PERMISSIONS__CREATE = "permissions:create";
    String SYSTEM_SETTINGS__READ = "system_settings:read";
    String SYSTEM_SETTINGS__CREATE = "system_settings:create";
    String SCHEDULED_ACTIONS__READ = "scheduled_actions:read";
    String SCHEDULED_ACTIONS__CREATE = "scheduled_actions:create";
    String SCHEDULED_ACTIONS__DELETE = "scheduled_actions:delete";
    /**
     * The alias resources use a write action alongside create and delete, so write is a key of its
     * own, not a shorthand covering the others.
     */
    String ALIASES__READ = "aliases:read";
    String ALIASES__WRITE = "aliases:write";
    String ALIAS_UPDATES__READ = "alias_updates:read";
    String ALIAS_COLLECTIONS__READ = "alias_collections:read";
    String ALIAS_COLLECTIONS__WRITE = "alias_collections:write";
    String ALIAS_COLLECTIONS__CREATE = "alias_collections:create";
    String ALIAS_COLLECTIONS__DELETE = "alias_collections:delete";
    String DIRECT_VIEW__READ = "direct_view:read";
    String UITHEME_SETTINGS__CREATE = "uitheme_settings:create";
    String DEVICE_GROUPS__READ = "device_groups:read";
    String DEVICE_GROUPS__CREATE = "device_groups:create";
    String DEVICE_GROUPS__DELETE = "device_groups:delete";
    String DEVICE_GROUPS__UPDATE = "device_groups:update";
    String SYSTEM_STATUS__READ = "system_status:read";
    /**
     * Multi-word resource names keep underscores inside the resource part, for example
     * connection_agent_configuration, so only the colon separates resource from action.
     */
    String CONNECTION_AGENT_CONFIGURATION__READ = "connection_agent_configuration:read";
    String CONNECTION_AGENT_CONFIGURATION__UPDATE = "connection_agent_configuration:update";
    String CONNECTION_AGENT_TOKENS__READ = "connection_agent_tokens:read";
    String CONNECTION_AGENT_TOKENS__CREATE = "connection_agent_tokens:create";
    String CONNECTION_AGENT_TOKENS__DELETE = "connection_agent_tokens:delete";
}
