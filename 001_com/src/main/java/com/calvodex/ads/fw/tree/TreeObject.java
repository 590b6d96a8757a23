package com.calvodex.ads.fw.tree;

/**
 * A node or leaf of a tree shown by a popup tree view model (PopupTreeDataModel.setData); the
 * implementing class holds its children and how to render them.
 */
public interface TreeObject {
}
