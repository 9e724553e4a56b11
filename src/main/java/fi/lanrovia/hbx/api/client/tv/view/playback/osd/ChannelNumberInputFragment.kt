/*
 * Collects channel-number digits typed during playback, shows them in an on-screen text field and
 * reports the finished number to listeners. On creation every channel number from the channel
 * media holder is loaded into a compressed prefix trie. A digit is accepted only when the typed
 * string stays a prefix of some stored number; otherwise it is dropped. When the base fragment's
 * timeout fires, the pending string goes to every registered listener and the input is cleared.
 * Listeners, input and trie are all created in onCreate, so addListener and onNumberInput must not
 * run before it.
 */
package fi.lanrovia.hbx.api.client.tv.view.playback.osd

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.common.base.Preconditions
import fi.lanrovia.hbx.api.client.R
import fi.lanrovia.hbx.api.hal.datastructures.ChannelMedia
import java.util.LinkedList

/**
 * Value returned through the timeout property that the base fragment reads.
 */
private const val CHANNEL_NUMBER_INPUT_TIMEOUT = 1000L

class ChannelNumberInputFragment : AbstractOSDFragment() {
    private var numberText: TextView? = null
    private var inputNumber: String? = null
    private var listeners: MutableSet<Listener>? = null
    private var numberTrie: ChannelNumberTrie? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        listeners = HashSet()
        inputNumber = ""
        numberTrie = ChannelNumberTrie()
        // Duplicate channel numbers add nothing, since the second add finds the whole value
        // already matched.
        for (c in channelMediaHolder.getChannelMediaList() as List<ChannelMedia>) {
            numberTrie!!.root.add(c.channelNumber)
        }
    }

    override fun onCreateView(inflater: LayoutInflater,
                              container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_osd, container, false) as ViewGroup
        numberText = view.findViewById(R.id.text_field)

        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    fun onNumberInput(number: String) {
        val input = inputNumber + number
        // With numbers 12 and 15 stored, typing 1 then 3 keeps "1" and drops the 3, because "13"
        // is a prefix of neither.
        if (numberTrie!!.root.matches(input)) {
            inputNumber = input
            numberText!!.text = inputNumber
            tickle()
        }
    }

    override fun onTimeout() {
        super.onTimeout()
        // Empty input means no digit was accepted since the last report, so nothing is sent.
        if (!inputNumber.isNullOrEmpty()) {
            val channelNumber = inputNumber
            for (l in listeners!!) {
                l.onChannelSelected(channelNumber)
            }
            inputNumber = ""
            numberText!!.text = ""
        }
    }

    fun addListener(listener: Listener) {
        listeners!!.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners!!.remove(listener)
    }

    override val timeout: Long
        get() = CHANNEL_NUMBER_INPUT_TIMEOUT

    interface Listener {
        fun onChannelSelected(channelNumber: String?)
    }

    /**
     * Radix tree: each node holds a string fragment rather than one character, and a path from the
     * root spells a stored number; the root keeps an empty fragment.
     */
    internal class ChannelNumberTrie {
        val root: TrieNode

        init {
            root = TrieNode()
        }

        class TrieNode {
            var children: MutableList<TrieNode>? = null
            var prefix: String

            init {
                prefix = ""
            }
            /**
             * Counts how many leading characters this node's prefix shares with input, stopping at
             * the end of either string; "12" against "15" gives 1.
             */
            fun commonPrefixLength(input: String?): Int {
                Preconditions.checkNotNull(input)
                for (i in 0 until prefix.length) {
                    if (i >= input!!.length) {
                        return i
                    }
                    if (prefix[i] != input[i]) {
                        return i
                    }
                }
                return prefix.length
            }

            fun add(value: String) {
                Preconditions.checkNotNull(value)
                val commonPrefixLength = commonPrefixLength(value)
                // The root's empty prefix always passes this check, and child.add is only reached
                // after a shared first character, so this return only stops a direct call on a
                // non-root node.
                if (prefix.length > 0 && commonPrefixLength <= 0) {
                    return
                }
                // Adding "15" to a node "12" gives a shared length of 1, so the node becomes "1"
                // with children "2", which takes over the old children, and "5".
                if (commonPrefixLength < prefix.length) {
                    // Split this node at the end of the common prefix
                    val prefix1 = prefix.substring(commonPrefixLength)
                    val prefix2 = value.substring(commonPrefixLength)
                    val commonPrefix = prefix.substring(0, commonPrefixLength)
                    prefix = commonPrefix
                    val node1 = TrieNode()
                    node1.prefix = prefix1
                    node1.children = children
                    val node2 = TrieNode()
                    node2.prefix = prefix2
                    val newChildren: MutableList<TrieNode> = ArrayList()
                    newChildren.add(node1)
                    newChildren.add(node2)
                    children = newChildren
                    return
                }
                // The whole fragment matched; the remainder goes into the first child sharing its
                // first character, or into a new child when none does.
                if (value.length > commonPrefixLength) {
                    val unmatched = value.substring(commonPrefixLength)
                    if (children != null) {
                        for (child in children!!) {
                            if (child.commonPrefixLength(unmatched) > 0) {
                                child.add(unmatched)
                                return
                            }
                        }
                    }
                    val newChild = TrieNode()
                    newChild.prefix = unmatched
                    if (children == null) {
                        children = LinkedList()
                    }
                    children!!.add(newChild)
                }
            }

            /**
             * Returns true when input is a prefix of some stored number, not only a whole number,
             * so partial entries are accepted.
             */
            fun matches(input: String): Boolean {
                val commonPrefixLength = commonPrefixLength(input)
                if (prefix.length > 0 && commonPrefixLength <= 0) {
                    return false
                }
                if (commonPrefixLength < prefix.length) {
                    // Input ended inside this node's fragment: for node "12", "1" matches but "13"
                    // does not.
                    return commonPrefixLength == input.length
                }
                // Past the earlier checks, the whole fragment must have matched.
                Preconditions.checkState(commonPrefixLength == prefix.length)
                if (input.length > commonPrefixLength) {
                    val unmatched = input.substring(commonPrefixLength)
                    if (children != null) {
                        for (child in children!!) {
                            if (child.matches(unmatched)) {
                                return true
                            }
                        }
                    }
                    return false
                }
                // Input ends exactly at this node's end, so it is a prefix of every number below
                // it.
                if (input.length == commonPrefixLength) {
                    return true
                }
                return false
            }

        }
    }
}
