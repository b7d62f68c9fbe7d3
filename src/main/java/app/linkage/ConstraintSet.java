package app.linkage;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A constraint that can match multiple possible types.
 *
 * A ConstraintSet tracks a set of possible types until it is resolved to a
 * single constraint.
 */
public class ConstraintSet extends ConstraintValue {
	private Map<String,ReadContext> entries;
	private ConstraintValue resolved;
	/*
	 * This is the supertype to propagate to all subtypes. This will be used if
	 * the intersection with the possible types fails.
	 */
	private ConstraintValue fallback;
	/*
	 * This define a hierarchical structure between constraint sets, so that
	 * constraints can be propagated across them.
	 */
	private ConstraintSet parent;
	/*
	 * This flag indicates that the constrained has changed since the last
	 * time this.consumeChanged() was called.
	 */
	private boolean changed = false;
	
	public ConstraintSet(Map<String,ReadContext> entries){
		this(entries, null);
	}

	public ConstraintSet(Map<String,ReadContext> entries, ConstraintValue fallback){
		super(null);
		this.entries = entries;
		this.fallback = fallback;
	}
	
	@Override
	public ReadContext getType() {
		// An unresolved set reports the type of ANY, so callers see no narrower type until one
		// candidate remains.
		if(resolved != null) {
			return resolved.getType();
		} else {
			return ConstraintValue.ANY.getType();
		}
	}
	
	@Override
	public ConstraintValue getBase() {
		return null;
	}

	@Override
	public int depth(){
		return 1;
	}

	@Override
	public boolean isLeaf(){
		return false;
	}
	
	@Override
	boolean consumeChanged() {
		// Reads and clears the flag in one step, so each change is reported to only one caller.
		boolean wasChanged = changed;
		changed = false;
		return wasChanged;
	}

	/**
	 * This checks if this constraint is a subset of another constraint.
	 * This is not supported for constraint sets.
	 */
	@Override
	public boolean isSubsetOf(ConstraintValue c){
		throw new UnsupportedOperationException("Not implemented");
	}

	/**
	 * This removes all types from this that are not subtypes of the provided constraint.
	 */
	public boolean refine(ConstraintValue c) {
		// A resolved constraint forwards the check to the resolved value.
		if(resolved != null) {
			// Once resolved, the result only says whether c fits inside the resolved value; the
			// set itself is not narrowed further.
			return c.isSubsetOf(resolved);
		}
		
		// ANY does not represent any constraint, so there is no need to do any
		// work.
		if(ANY.equals(c)) {
			return true;
		}
		
		// A fallback that c does not fit inside can no longer be used, so it is dropped before the
		// intersection is weighed.
		if(fallback != null) {
			if(!c.isSubsetOf(fallback)) {
				fallback = null;
			}
		}

		// Generate a constraint set that would be the intersection of this
		// set and c.
		Map<String, ReadContext> mapped = intersectWith(this, c);

		// Depending on the resulting intersection, constrain this set.
		if(mapped.size() == 1 && fallback == null) {
			// One candidate resolves the set only when no fallback remains; with a fallback it
			// stays a set of one.
			resolved = of(mapped.values().iterator().next());
			propagateResolved();
			// There should only be one constraint left.
			return true;
		} else if(mapped.size() >= 1) {
			// Constraint was successful, but there are more possibilities.
			entries = mapped;
			// Every ancestor gets this same map object and fallback, so linked sets keep narrowing
			// together.
			propagateEntries();
			return true;
		} else if(fallback != null) {
			// Constraint was not successful, but there is a fallback constraint.
			resolved = fallback;
			propagateResolved();
			return true;
		} else {
			// An empty intersection with no fallback reports failure and leaves the set unchanged.
			return false;
		}
	}
	
	private void propagateEntries() {
		ConstraintSet parent = this.parent;
		while(parent != null) {
			parent.entries = entries;
			parent.fallback = fallback;
			parent = parent.parent;
		}
	}

	private void propagateResolved() {
		ConstraintSet parent = this.parent;
		while(parent != null) {
			parent.resolved = resolved;
			parent = parent.parent;
		}
	}

	public boolean isConsistent(){
		return true;
	}

	/**
	 * Keys are type names, so an entry with the same name as an earlier one replaces it.
	 */
	private Map<String, ReadContext> collectEntries(ConstraintSet set) {
		Map<String, ReadContext> out = new HashMap<String, ReadContext>();
		for(ReadContext t : set.entries.values()) {
			out.put(t.getName(), t);
			collectEntries(t, out);
		}
		return out;
	}

	private Map<String, ReadContext> intersect(ConstraintSet set1, ConstraintSet set2) {
		return intersect(collectEntries(set1), collectEntries(set2));
	}

	private Map<String, ReadContext> intersectWith(ConstraintSet set, ConstraintValue type) {
		return intersect(collectEntries(set), collectEntries(type.getType(), null));
	}

	/**
	 * This checks if this set is already an ancestor of the given set. This is to
	 * avoid creating a cycle in the parent-child graph.
	 */
	private boolean isAncestor(ConstraintSet ancestor) {
		// Walks up from the given set; finding this on the way means linking to it would close a
		// loop.
		while(ancestor != null) {
			if(ancestor == this) {
				return true;
			}
			ancestor = ancestor.parent;
		}
		return false;
	}

	@Override
	public ConstraintValue meet(ConstraintValue c){
		// Aesthetic consistency:
		if (this==c) return this;
		// Shortcuts:
		if (c== UNKNOWN) return this;
		if(c == CONFLICT) return CONFLICT;
		if (c==null) return this;
		// If this constraint is already resolved, just forward the meet to the
		// resolved value.
		if(resolved != null) {
			return resolved.meet(c);
		}
		
		if(fallback != null) {
			ConstraintValue newFallback = fallback.meet(c);
			// consumeChanged is only called when the fallback is equal, and it clears that value's
			// flag. A meet that gives ANY drops the fallback.
			if(!newFallback.equals(fallback) || newFallback.consumeChanged()) {
				// The fallback has changed, propagate that information.
				fallback = ANY.equals(newFallback) ? null : newFallback;
				changed = true;
			}
		}
		
		// Generate a constraint set that would be the intersection of this
		// set and c.
		Map<String, ReadContext> mapped;
		if(c instanceof ConstraintSet) {
			ConstraintSet set = (ConstraintSet) c;
			if(set.resolved != null) {
				mapped = intersectWith(this, set.resolved);
			} else {
				// Linking makes this set's later narrowing reach the other set through
				// propagation.
				mapped = intersect(set, this);
				if(!isAncestor(set)) {
					// Link to the other set unless that would create a cycle.
					this.parent = set;
				}
			}
		} else {
			// c is not a ConstraintSet, so create a new set based on the current
			// configuration of this, then intersect with the new constraint.
			mapped = intersectWith(this, c);
		}
		
		// Depending on the resulting intersection, constrain this set.
		if(mapped.size() > 1 || (mapped.size() == 1 && fallback != null)) {
			// Sizes match here, so the set differs only if some key in mapped is missing from
			// entries.
			if(mapped.size() != entries.size()) {
				// There is a change in the number of entries, so change has
				// definitely occurred.
				changed = true;
			} else if(!changed) {
				//entries and mapped might still be identical, do a proper check
				// if the changed flag is not already true.
				// The entries cannot be equal if any of the keys in mapped
				// do not appear in entries. The size check has already confirmed
				// that the number of entries in mapped and entries are equal.
				for(String key : mapped.keySet()) {
					if(!entries.containsKey(key)) {
						changed = true;
					}
				}
			}
			// Constraint was successful, but there is too many remaining
			// possibilities.
			entries = mapped;
			propagateEntries();
		} else {
			if(mapped.size() == 1) {
				// Resolving returns the new value instead of this. An empty intersection with no
				// fallback resolves to CONFLICT.
				resolved = of(mapped.values().iterator().next());
			} else if(fallback != null) {
				resolved = fallback;
			} else {
				resolved = CONFLICT;
			}
			propagateResolved();
			return resolved;
		}
		
		return this;
	}

	@Override
	public int hashCode() {
		// Matches equals, which compares only the resolved value or the entry names and ignores
		// the fallback.
		if(resolved != null) {
			return resolved.hashCode();
		} else {
			return entries.keySet().hashCode();
		}
	}

	@Override
	public boolean equals(Object o) {
		if(!(o instanceof ConstraintSet)) {
			return false;
		} else {
			ConstraintSet other = (ConstraintSet) o;
			if(resolved != null) {
				return resolved.equals(other.resolved);
			} else {
				if(other.resolved != null) {
					return false;
				} else {
					return entries.keySet().equals(other.entries.keySet());
				}
			}
		}
	}

	@Override
	public String toString(){
		if(resolved != null) {
			return resolved.toString();
		} else {
			StringBuffer sb = new StringBuffer("{");
			for(String key : entries.keySet()) {
				sb.append(key).append(", ");
			}
			if(fallback != null) {
				sb.append("*").append(fallback.toString());
			} else {
				// Strips the trailing ", ". With a fallback it stays, as in "{A, B, *X}".
				sb.setLength(sb.length() - 2);
			}
			sb.append("}");
			return sb.toString();
		}
	}
}
