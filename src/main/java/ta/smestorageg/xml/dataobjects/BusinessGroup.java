/*
 * Plain record of a group's attributes and its member list, as public fields.
 */
package ta.smestorageg.xml.dataobjects;

public class BusinessGroup {
    public String gr_id;
    public String gr_title;
    public String gr_description;
    public String gr_creator;
    public String gr_private;
    public String gr_permissions;
    public GroupUser[] mUsers;
}
