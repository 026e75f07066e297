package com.belmerix.onappdroid.models;

import java.io.Serializable;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Answer of the profile request; the payload sits under the "user" key.
 */
public class OnAppProfile implements Cacheable, Serializable {
    private OnAppUser user;

    public OnAppUser getUser() {
        return user;
    }

    /**
     * The signed-in user. Permissions are read from
     * "roles": [{"role": {"permissions": [{"permission": {"identifier": "..."}}]}}].
     */
    public static class OnAppUser implements Cacheable, Serializable {
        /**
         * 0 when the answer has no "id" key.
         */
        private int id;
        private String email;
        private String firstName;
        private String lastName;
        /**
         * Stays null when the answer has no "roles" key; the user then holds no permission.
         */
        private List<OnAppRoles> roles;

        public int getId() {
            return id;
        }

        public String getEmail() {
            return email;
        }

        public String getFirstName() {
            return firstName;
        }

        public String getLastName() {
            return lastName;
        }

        /**
         * True when the user holds at least one of the given permissions, for example
         * "virtual_machines" or "virtual_machines.power.own".
         */
        public boolean hasPermission(String[] permissions) {
            // Built afresh on every call, so hasPermissions rebuilds it once per row.
            Set<String> held = getPermissionIdentifiers();
            // An empty array gives false.
            for (String permission : permissions) {
                if (held.contains(permission)) {
                    return true;
                }
            }
            return false;
        }

        /**
         * True when, for every row, the user holds at least one of that row's permissions.
         */
        public boolean hasPermissions(String[][] permissions) {
            // An empty outer array gives true. {{"a","b"},{"c"}} asks for a or b, and also c.
            for (String[] row : permissions) {
                if (!hasPermission(row)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Gathers the identifiers of every permission of every role; missing parts are skipped.
         */
        private Set<String> getPermissionIdentifiers() {
            // A set, so a permission granted by several roles counts once.
            Set<String> identifiers = new HashSet<String>();
            if (roles == null) {
                return identifiers;
            }
            for (OnAppRoles roleWrapper : roles) {
                // A null wrapper, role or permission list skips that role only, not the rest.
                if (roleWrapper == null || roleWrapper.role == null || roleWrapper.role.permissions == null) {
                    continue;
                }
                for (OnAppPermissions permissionWrapper : roleWrapper.role.permissions) {
                    if (permissionWrapper != null && permissionWrapper.permission != null
                            && permissionWrapper.permission.identifier != null) {
                        identifiers.add(permissionWrapper.permission.identifier);
                    }
                }
            }
            return identifiers;
        }
    }

    /**
     * One element of "roles"; the role sits under the "role" key.
     */
    private static class OnAppRoles implements Serializable {
        /**
         * Private: only getPermissionIdentifiers reads these classes, and Gson fills their fields
         * by reflection.
         */
        private OnAppRole role;
    }

    private static class OnAppRole implements Serializable {
        private List<OnAppPermissions> permissions;
    }

    /**
     * One element of "permissions"; the permission sits under the "permission" key.
     */
    private static class OnAppPermissions implements Serializable {
        private OnAppPermission permission;
    }

    private static class OnAppPermission implements Serializable {
        private String identifier;
    }
}
