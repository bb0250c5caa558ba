package com.renmetec.iast.agent.utils.zip;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Finds the deepest directory shared by all given file paths.
 * If that directory lies under a WEB-INF folder, the result is cut right after WEB-INF.
 * A leading separator is removed from the result and a trailing one is always added.
 */
public class RootPathFinder {

    /**
     * Splits every path into a tree of names and returns the chain of single-child nodes from the
     * top. Example with '/' as separator: "a/b/x.txt" and "a/c/y.txt" give "a/". An empty list
     * gives "".
     */
    public String getRootPath(final List<String> filesPathList){
        TreePath treeRoot = new TreePath();
        for(String filePath:filesPathList){
            addDirIfNeeded(filePath, treeRoot);
        }
        String ret = getRootDir(treeRoot);
        // Cuts at the first occurrence of WEB-INF, even inside a longer name. Example:
        // "app/WEB-INF/classes/" becomes "app/WEB-INF/".
        if (ret.contains("WEB-INF")){
            int index = ret.indexOf("WEB-INF");
            ret = ret.substring(0, index+"WEB-INF".length()) + File.separator;
        }
        return ret;
    }

    // Adds the path's directories to the tree, stopping once a node already branches,
    // since nothing below a branch can be part of the common root.
    private void addDirIfNeeded(String filePath, TreePath treeNode){
        // Both '/' and '\' split, so mixed separators are accepted. The result is rebuilt with
        // File.separator.
        String[] fileDirs = filePath.split("[/\\\\]");
        int i=0;
        while(i < fileDirs.length){
            List<TreePath> subDirs = treeNode.subDirs;
            if(subDirs.size() <= 1) {
                boolean dirNameFound = false;
                for(TreePath tempNode : subDirs){
                    if(tempNode.dirName.equals(fileDirs[i])){
                        treeNode = tempNode;
                        dirNameFound = true;
                        break;
                    }
                }
                if(!dirNameFound){
                    treeNode = new TreePath(fileDirs[i]);
                    subDirs.add(treeNode);
                }
            } else {
                break;
            }
            i++;
        };
    }

    private String getRootDir(TreePath treeNode) {
        String ret = "";
        TreePath travelNode = treeNode;
        // The unnamed root adds only a separator, which the check below removes.
        while(travelNode.subDirs.size() == 1) {
            ret = ret.concat(travelNode.dirName).concat(File.separator);
            travelNode = travelNode.subDirs.get(0);
        }
        if (!travelNode.subDirs.isEmpty()) {
            ret = ret.concat(travelNode.dirName).concat(File.separator);
        }
        if (ret.startsWith(File.separator)) {
            ret = ret.substring(1);
        }
        return ret;
    }

    private class TreePath {
        String dirName;
        List<TreePath> subDirs;

        TreePath(){
            dirName = "";
            subDirs = new ArrayList<>();
        }

        TreePath(String dirName){
            this.dirName = dirName;
            subDirs = new ArrayList<>();
        }
    }

}
