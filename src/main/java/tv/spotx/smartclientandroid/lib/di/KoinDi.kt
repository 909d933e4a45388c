package tv.spotx.smartclientandroid.lib.di

import org.koin.core.Koin
import org.koin.core.KoinComponent
import org.koin.core.scope.Scope

/** The SDK's access to its Koin application. */
interface IKoinDi : KoinComponent {
    val koin: Scope get() = getKoin().rootScope
}

class KoinDi(private val app: Koin) : IKoinDi {
    override fun getKoin() = app
}
