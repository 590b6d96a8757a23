/*
 * Maps role names and numeric ids to three roles (Admin 1, Operator 2, Auditor 3), and each lookup
 * falls back to a default instead of failing.
 */
package com.calvodex.rmp.constants;

public enum RoleIds
{
    Admin(1L), Operator(2L), Auditor(3L);
    public Long id;

    RoleIds(Long id) {
        this.id = id;
    }

    public static RoleIds getRoleId (String roleName)
    {
        // Operator is the default, so any name other than exactly "Admin" or "Auditor", including
        // a different casing, gives Operator. A null name throws NullPointerException.
        RoleIds roleId = Operator;
        if(roleName.equals("Admin"))
        {
            roleId = Admin;
        }
        else if (roleName.equals("Auditor"))
        {
            roleId = Auditor;
        }

        return roleId;
    }

    public static String getRoleName (int roleId)
    {
        // The int argument is widened to long for the comparison. Any id other than 1 or 2, such
        // as 0 or 7, falls through to "Auditor".
        if(roleId == Admin.id.longValue())
        {
            return "Admin";
        }
        else if (roleId == Operator.id.longValue())
        {
            return "Operator";
        }

        return "Auditor";
    }

}
