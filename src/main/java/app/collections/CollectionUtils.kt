package app.collections

import kotlin.reflect.jvm.internal.impl.utils.SmartList
import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope

typealias ScopeSet = SmartList<MemberScope>

// A receiver that already is a LinkedHashSet is extended in place and returned.
fun <T> Collection<T>?.union(
  collection: Collection<T>
): Collection<T>? {

  // An empty argument returns the receiver unchanged, even when the receiver is null.
  if (collection.isEmpty()) {
    return this
  }

  if (this == null) {
    return collection
  }

  if (this is LinkedHashSet) {
    this.addAll(collection)
    return this
  }

  return LinkedHashSet(this).apply {
    addAll(collection)
  }
}

/**
 * Skips nulls and MemberScope.Empty and adds every other scope to one new ScopeSet.
 */
fun filterScopes(scopes: Iterable<MemberScope?>): ScopeSet {
  return scopes.fold(ScopeSet()) { list, scope ->
      if (scope != null && scope != MemberScope.Empty.INSTANCE)
        list.add(scope)
      list
    }
}
