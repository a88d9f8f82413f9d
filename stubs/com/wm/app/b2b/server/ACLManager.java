// Stand-in for Integration Server: ACL groups and their assignment to namespace nodes, kept in
// memory and written as text files into the config folder.
package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

public final class ACLManager
{
    private static final Map<String, ACLGroup> sGroups = new LinkedHashMap<String, ACLGroup>();
    private static final Map<String, String> sAcls = new TreeMap<String, String>();
    private static final Map<String, String> sBrowseAcls = new TreeMap<String, String>();

    public static synchronized ACLGroup getGroup(String name)
    {
        return sGroups.get(name);
    }

    public static synchronized void addGroup(ACLGroup group)
    {
        sGroups.put(group.getName(), group);
    }

    /** Removes the group and saves the groups. */
    public static synchronized void deleteGroup(String name) throws IOException
    {
        sGroups.remove(name);
        save();
    }

    /** The ACL assigned to a node, or null. */
    public static synchronized String getAclGroup(String node)
    {
        return sAcls.get(node);
    }

    public static synchronized void setAclGroup(String node, String acl)
    {
        sAcls.put(node, acl);
    }

    public static synchronized void setBrowseAclGroup(String node, String acl)
    {
        sBrowseAcls.put(node, acl);
    }

    /** Writes the groups into acls.cnf in the config folder. */
    public static synchronized void save() throws IOException
    {
        StringBuilder text = new StringBuilder();

        for (ACLGroup group : sGroups.values())
        {
            text.append(group.getName()).append(".allow=").append(String.join(",", group.getAllowed())).append('\n');
            text.append(group.getName()).append(".deny=").append(String.join(",", group.getDenied())).append('\n');
        }
        write(new File(Server.getConfDir(), "acls.cnf"), text);
    }

    /** Writes the node assignments into the given file. */
    public static synchronized void saveAclMap(File file) throws IOException
    {
        StringBuilder text = new StringBuilder();

        for (Map.Entry<String, String> acl : sAcls.entrySet())
        {
            text.append(acl.getKey()).append(".execute=").append(acl.getValue()).append('\n');
        }
        for (Map.Entry<String, String> acl : sBrowseAcls.entrySet())
        {
            text.append(acl.getKey()).append(".browse=").append(acl.getValue()).append('\n');
        }
        write(file, text);
    }

    private static void write(File file, CharSequence text) throws IOException
    {
        file.getParentFile().mkdirs();
        try (Writer out = new FileWriter(file))
        {
            out.append(text);
        }
    }
}
