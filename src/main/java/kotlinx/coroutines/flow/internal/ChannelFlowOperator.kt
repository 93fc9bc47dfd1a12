/*
 * Runs an operator over the upstream flow d, with subclasses supplying q to collect it into a
 * given collector. When no channel is required, collect skips the channel altogether if the
 * context is unchanged or differs only in elements other than the dispatcher. Otherwise, the
 * inherited ChannelFlow path runs q inside a producer and sends its values through a channel.
 */
package kotlinx.coroutines.flow.internal

import kotlin.coroutines.ContinuationInterceptor
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.newCoroutineContext

@PublishedApi
internal abstract class ChannelFlowOperator<S, T>(
    @JvmField protected val d: Flow<S>,
    context: CoroutineContext,
    capacity: Int,
    onBufferOverflow: BufferOverflow
) : ChannelFlow<T>(context, capacity, onBufferOverflow) {

    override suspend fun collect(collector: FlowCollector<T>) {
        // fast path when a channel is optional
        if (capacity == Channel.OPTIONAL_CHANNEL) {
            val collectContext = coroutineContext
            val newContext = collectContext.newCoroutineContext(context) // compute resulting collect context
            // #1: we are lucky -- right context is here -> just collect
            if (newContext == collectContext)
                return q(collector)
            // #2: same dispatcher -> collect in the new context without dispatching
            if (newContext[ContinuationInterceptor] == collectContext[ContinuationInterceptor])
                return collectWithContextUndispatched(collector, newContext)
        }
        // slow path
        super.collect(collector)
    }

    /**
     * q runs in newContext without a dispatch, while the wrapped collector emits back in the
     * caller's original context.
     */
    private suspend fun collectWithContextUndispatched(
        collector: FlowCollector<T>,
        newContext: CoroutineContext
    ) = withContextUndispatched(newContext, collector.withUndispatchedContextCollector(coroutineContext), block = {
        q(it)
    })

    // Collects into the producer's channel
    protected override suspend fun collectTo(scope: ProducerScope<T>) =
        q(SendingCollector(scope))

    /**
     * Subclasses collect d here and emit results into collector; both the direct path and the
     * channel path call it.
     */
    protected abstract suspend fun q(collector: FlowCollector<T>)

    override fun toString(): String = "$d -> ${super.toString()}"

}
