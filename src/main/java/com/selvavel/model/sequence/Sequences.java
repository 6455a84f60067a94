package com.selvavel.model.sequence;

import static com.selvavel.model.sequence.Sequences.DbSchema.MANAGEMENT;
import static com.selvavel.model.sequence.Sequences.DbSchema.TENANT;

import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.List;

/**
 * Set of data base sequences that contain values for data base identifiers
 */
public enum Sequences {
    /**
     * Global sequence, should have schema={@link DbSchema#TENANT}
     */
    GLOBAL("global_id_seq", TENANT),

    /**
     * Used for group, should have schema={@link DbSchema#TENANT}
     */
    GROUP("groups_id_seq", TENANT),

    /**
     * Used for inventory roles, should have schema={@link DbSchema#TENANT}
     */
    INVENTORY_ROLE("inventory_role_id_seq", TENANT),

    /**
     * Used for inventory assignments, should have schema={@link DbSchema#TENANT}
     */
    INVENTORY_ASSIGNMENT("inventory_assignment_id_seq", TENANT),

    /**
     * Used for inventory permission, should have schema={@link DbSchema#TENANT}
     */
    INVENTORY_PERMISSION("inventory_permission_id_seq", TENANT),

    /**
     * Used for CEP modules, should have schema={@link DbSchema#TENANT}
     */
    CEP_MODULE("cep_module_id_seq", TENANT),

    /**
     * Used for CEP statements, should have schema={@link DbSchema#TENANT}
     */
    CEP_STATEMENT("cep_statement_id_seq", TENANT),

    /**
     * Used for bulk operations, should have schema={@link DbSchema#TENANT}
     */
    BULK_OPERATION("bulk_operation_id_seq", TENANT),

    /**
     * Used for plugins, should have schema={@link DbSchema#MANAGEMENT}
     */
    PLUGIN("plugin_id_seq", MANAGEMENT),

    /**
     * Used for applications, should have schema={@link DbSchema#MANAGEMENT}
     */
    APPLICATION("application_id_seq", MANAGEMENT),

    /**
     * Used for authentication token, should have schema={@link DbSchema#TENANT}
     */
    AUTHENTICATION_TOKEN("authentication_token_id_seq", TENANT),

    /**
     * Used for last user password, should have schema={@link DbSchema#TENANT}
     */
    USER_LAST_PASSWORD("user_last_password_id_seq", TENANT),
    ;

    /**
     * Name of sequence
     */
    private String name;

    /**
     * Schema in which sequence should be located
     */
    private DbSchema schema;

    /**
     * A new value here would leave any constant using it out of both value lists.
     */
    enum DbSchema {
        TENANT, MANAGEMENT
    }


    /**
     * The schema must not be null: toString() calls schema.name(), and a null schema falls in
     * neither value list.
     */
    private Sequences(String name, DbSchema schema) {
        this.name = name;
        this.schema = schema;
    }

    public String getName() {
        return name;
    }

    public boolean isManagementOnly() {
        return this.schema == MANAGEMENT;
    }

    /**
     * Returns the TENANT constants in declaration order, as a new list the caller may change.
     * Since DbSchema has only two values, this list and managementOnlyValues() split all constants
     * between them, with each in exactly one.
     */
    public static List<Sequences> allTenantsValues() {
        List<Sequences> all = Arrays.asList(Sequences.values());
        return Lists.newArrayList(Collections2.filter(all, new Predicate<Sequences>() {
            @Override
            public boolean apply(Sequences input) {
                return input.schema == TENANT;
            }
        }));
    }

    /**
     * Same filter as allTenantsValues() but for MANAGEMENT, so its members are exactly those for
     * which isManagementOnly() is true.
     */
    public static List<Sequences> managementOnlyValues() {
        List<Sequences> all = Arrays.asList(Sequences.values());
        return Lists.newArrayList(Collections2.filter(all, new Predicate<Sequences>() {
            @Override
            public boolean apply(Sequences input) {
                return input.schema == MANAGEMENT;
            }
        }));
    }

    @Override
    public String toString() {
        // Prints the schema in lower case, e.g. Sequences{name='plugin_id_seq',
        // schema='management'}.
        return "Sequences{" +
                "name='" + name + '\'' +
                ", schema='" + schema.name().toLowerCase() +  "'}";
    }
}
