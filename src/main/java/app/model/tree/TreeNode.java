package app.model.tree;

import android.util.Pair;

import androidx.annotation.Nullable;

import java.util.ArrayList;

public class TreeNode {
	public TreeNode(boolean group, String key, String value, int listType) {
		this.group = group;
		this.key = key;
		this.value = value;
		this.listType = listType;
	}

	public void addChild(TreeNode node ) {
		if (children == null) children = new ArrayList<TreeNode>();

		children.add(node);
	}

	public void clear() {
		key = null;
		value = null;
		if (children != null) {
			for (TreeNode child : children) {
				child.clear();
			}
			children.clear();
			children = null;
		}
	} 	

	public ArrayList<Pair<String, String>> toPairs() {
		ArrayList<Pair<String, String>> pairs = new ArrayList<Pair<String, String>>();
		if (this.children != null) {
			for (TreeNode child : children) {
				pairs.add(new Pair<String, String>(child.key, child.value));
			}
		}
		return pairs;
	}
	/** key가 같은 자식 노드를 찾는다. */ 
	public TreeNode findChild(String key) {
		if (children != null) {
			for (TreeNode child : children) {
				if (child.equals(key)) {
					return child;
				}
			}
		} 
		return null;
	}	

	/**
	 * key 값이 동일한 노드는 같은 것으로 간주한다. 문자열과 비교하면 key와 비교한다.
	 */
	@Override
	public boolean equals(@Nullable Object obj ) {
		if (obj == null ) return super.equals(obj);
		if (obj instanceof String) {
			return key.equals(obj);
		} else if (obj instanceof TreeNode) {
			return key.equals(((TreeNode) obj).key);
		} else return super.equals(obj);
	}

	public String key;  
	public String value;
	/** The list the node comes from: 0 TRs, 1 real-time, 2 orders. */
	public int listType;
	public ArrayList<TreeNode> children;
	/** A group header (a "#" line), whose children are the lines below it. */
	public boolean group;
}
