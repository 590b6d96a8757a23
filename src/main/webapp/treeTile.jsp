<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.calvodex.ads.fw.popup.datamodel.DataModel, com.calvodex.rmp.popup.util.DirectoryObject" %>
<%!
    /** A node of the popup tree (IDataModel's data): its name, then the children that the model holds. */
    private static void node(JspWriter out, DirectoryObject node) throws java.io.IOException {
        out.print("<li" + (node.getGuid() != null ? " id=\"" + node.htmlEscape(node.getGuid()) + "\"" : "") + ">" + node.htmlEscape(node.getName()));
        if (!node.getChildObjectList().isEmpty()) {
            out.print("<ul>");
            for (Object child : node.getChildObjectList()) {
                node(out, (DirectoryObject) child);
            }
            out.print("</ul>");
        }
        out.print("</li>");
    }
%>
<!DOCTYPE html>
<html><head><title>treeTile</title></head>
<body>
<%
    DataModel model = (DataModel) request.getAttribute("IDataModel");
    if (model != null && model.getData() instanceof DirectoryObject) {
        DirectoryObject root = (DirectoryObject) model.getData();
        out.print("<ul class=\"" + model.getIsSingleOrMultiple() + "\">");
        if (model.isShowRootNode()) {
            node(out, root);
        } else {
            for (Object child : root.getChildObjectList()) {
                node(out, (DirectoryObject) child);
            }
        }
        out.print("</ul>");
    }
%>
</body></html>
