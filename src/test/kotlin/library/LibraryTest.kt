/*
 * Covers several library pieces with the app's test runner: header parsing in HeaderReader and its
 * size budget, the invoke scope of function classes, member filters and the empty members provider
 * over Kotlin reflection built-ins, the union and filterScopes collection helpers, Expiry timing,
 * and two message dialogs. Most inputs come from DefaultBuiltIns or okio Buffers, and only the
 * dialog test starts the app.
 */
package library

import F4.FunctionClassScope
import android.radioparadise.com.dialogs.confirm.DlgTVForgotPassword
import android.radioparadise.com.dialogs.confirm.DlgTitleMessage
import android.widget.TextView
import androidx.core.os.bundleOf
import app.collections.filterScopes
import app.collections.union
import app.http.headers.HeaderReader
import app.resolve.ClassMembersProvider.EmptyClassMembersProvider
import app.resolve.MemberFilter.AllowAllFilter
import app.resolve.MemberFilter.ExcludeAnnotatedFilter
import app.util2.Expiry
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import kotlin.reflect.jvm.internal.impl.builtins.DefaultBuiltIns
import kotlin.reflect.jvm.internal.impl.builtins.KotlinBuiltIns
import kotlin.reflect.jvm.internal.impl.builtins.functions.FunctionClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.ClassDescriptor
import kotlin.reflect.jvm.internal.impl.descriptors.deserialization.PlatformDependentDeclarationFilter
import kotlin.reflect.jvm.internal.impl.incremental.components.NoLookupLocation
import kotlin.reflect.jvm.internal.impl.name.FqName
import kotlin.reflect.jvm.internal.impl.name.Name
import kotlin.reflect.jvm.internal.impl.resolve.scopes.MemberScope
import kotlin.reflect.jvm.internal.impl.storage.LockBasedStorageManager
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import testing.AccountFixtures.mainActivity
import testing.AppTestRunner
import testing.press
import testing.show
import testing.startApp
import testing.waitFor
import java.io.EOFException

@RunWith(AppTestRunner::class)
class LibraryTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own built-ins.
     */
    private val builtIns = DefaultBuiltIns()

    /**
     * Looks up member functions by name in the class's unsubstituted member scope.
     */
    private fun ClassDescriptor.functions(name: String) =
        unsubstitutedMemberScope.getContributedFunctions(Name.identifier(name), NoLookupLocation.FROM_TEST)

    /** A header block ends at its blank line, either line ending; a line with no colon and a block past the budget throw. */
    @Test
    fun headerReader() {
        for (eol in listOf("\r\n", "\n")) {
            // "Via" appears twice, and both entries are kept in order. Reading stops at the blank
            // line, which leaves "body" unread in the source.
            val source = Buffer().writeUtf8("Via: a${eol}Host: h${eol}Via: b$eol${eol}body")
            assertEquals(listOf("Via" to "a", "Host" to "h", "Via" to "b"), HeaderReader(source).readHeaders().toList())
            assertEquals("body", source.readUtf8())
        }
        // A header line without a colon throws IllegalArgumentException.
        assertThrows(IllegalArgumentException::class.java) { HeaderReader(Buffer().writeUtf8("no colon\n\n")).readHeaders() }

        // A single value of 262,144 characters goes past the budget and throws EOFException.
        assertThrows(EOFException::class.java) { HeaderReader(Buffer().writeUtf8("X: ${"a".repeat(262_144)}\n\n")).readHeaders() }
        // Each block is about 140,000 characters. The first read passes, and an identical second
        // block on the same reader throws, so the budget is used up across calls on one reader and
        // is not reset for each block.
        val block = "X: ${"a".repeat(70_000)}\nY: ${"a".repeat(70_000)}\n\n"
        val reader = HeaderReader(Buffer().writeUtf8(block + block))
        reader.readHeaders()
        assertThrows(EOFException::class.java) { reader.readHeaders() }
    }

    /** The function classes' scope gives one invoke, suspend only for the suspend kind. */
    @Test
    fun functionInvokeScope() {
        // The cast is needed because getFunction and getSuspendFunction return a plain
        // ClassDescriptor.
        fun invokes(functionClass: ClassDescriptor) = FunctionClassScope(LockBasedStorageManager.NO_LOCKS, functionClass as FunctionClassDescriptor)
            .getContributedFunctions(Name.identifier("invoke"), NoLookupLocation.FROM_TEST)
        // Function3 gives exactly one invoke, and that invoke takes three value parameters.
        val plain = invokes(builtIns.getFunction(3)).single()
        assertEquals(3, plain.valueParameters.size)
        assertFalse(plain.isSuspend)
        assertTrue(invokes(builtIns.getSuspendFunction(0)).single().isSuspend)
    }

    /** Platform-dependent members are left out by the excluding filter only; the empty provider adds nothing. */
    @Test
    fun memberFiltersAndProvider() {
        // The All filter keeps platform-dependent declarations, so getOrDefault appears in Map's
        // scope. createBuiltInsModule runs in init, before any class is looked up.
        val withPlatformMembers = object : KotlinBuiltIns(LockBasedStorageManager.NO_LOCKS) {
            init { createBuiltInsModule(false) }
            override fun getPlatformDependentDeclarationFilter(): PlatformDependentDeclarationFilter = PlatformDependentDeclarationFilter.All.INSTANCE
        }
        val map = withPlatformMembers.getBuiltInClassByFqName(FqName("kotlin.collections.Map"))
        val getOrDefault = map.functions("getOrDefault").single()
        val get = map.functions("get").single()
        // Only ExcludeAnnotatedFilter drops getOrDefault, while get passes both filters.
        assertFalse(ExcludeAnnotatedFilter.shouldInclude(map, getOrDefault))
        assertTrue(ExcludeAnnotatedFilter.shouldInclude(map, get))
        assertTrue(AllowAllFilter.shouldInclude(map, getOrDefault) && AllowAllFilter.shouldInclude(map, get))

        with(EmptyClassMembersProvider) {
            // Constructors, nested classes, extensions and supertypes all come back empty.
            assertTrue(listOf(getConstructors(map), getNestedClasses(map), getExtensions(Name.identifier("get"), map), getSupertypes(map)).all { it.isEmpty() })
        }
    }

    @Test
    fun unionAndFilterScopes() {
        val list = listOf(1, 2)
        // An empty argument returns the receiver itself. A null receiver with an empty argument
        // gives null, and a null receiver with a non-empty argument returns the argument itself.
        assertSame(list, list.union(emptyList()))
        assertNull((null as Collection<Int>?).union(emptyList()))
        assertSame(list, (null as Collection<Int>?).union(list))
        val set = linkedSetOf(1, 2)
        // A LinkedHashSet receiver is added to in place and returned, so set becomes [1, 2, 3].
        assertSame(set, set.union(listOf(2, 3)))
        assertEquals(listOf(1, 2, 3), set.toList())
        // A list receiver yields a new LinkedHashSet that keeps first-seen order, so [1, 2] and
        // [2, 3] give [1, 2, 3], and the list itself stays [1, 2].
        val merged = list.union(listOf(2, 3))!!
        assertTrue(merged is LinkedHashSet && merged.toList() == listOf(1, 2, 3))
        assertEquals(listOf(1, 2), list)

        val string = builtIns.string.unsubstitutedMemberScope
        val any = builtIns.any.unsubstitutedMemberScope
        // Nulls and MemberScope.Empty are dropped, and the other scopes keep their order.
        assertEquals(listOf(string, any), filterScopes(listOf(null, string, MemberScope.Empty.INSTANCE, any)).toList())
    }

    @Test
    fun expiry() {
        // A new Expiry reports expired until touch() is called. After a 300 ms sleep it reports
        // expired again, so its window after a touch is shorter than that sleep.
        val expiry = Expiry(200)
        assertTrue(expiry.isExpired)
        expiry.touch()
        assertFalse(expiry.isExpired)
        Thread.sleep(300)
        assertTrue(expiry.isExpired)
    }

    /** Both message dialogs show their title, message and OK, and OK dismisses them. */
    @Test
    fun messageDialogs() {
        startApp()
        val act = mainActivity()
        // DlgTitleMessage reads its title and message from the arguments bundle.
        val titled = DlgTitleMessage().apply { arguments = bundleOf("title" to "title", "message" to "message") }
        // Each triple holds the dialog, its expected title with a fragment of its message, and the
        // button that shows OK.
        val dialogs = listOf(
            Triple(DlgTVForgotPassword.create(), "Forgot Password" to "forgot-password", WhichButton.POSITIVE),
            Triple(titled, "title" to "message", WhichButton.NEGATIVE),
        )
        for ((dlg, texts, ok) in dialogs) {
            val shown = act.show(dlg)
            fun text(id: Int) = shown.findViewById<TextView>(id).text.toString()
            assertEquals(texts.first, text(com.afollestad.materialdialogs.R.id.md_text_title))
            // The message is checked by containment, so extra text around the fragment still
            // passes.
            assertTrue(texts.second in text(com.afollestad.materialdialogs.R.id.md_text_message))
            assertEquals("OK", shown.getActionButton(ok).text.toString())
            shown.press(ok)
            // Pressing OK must both detach the fragment and hide the dialog.
            assertTrue(waitFor { !dlg.isAdded && !shown.isShowing })
        }
    }
}
