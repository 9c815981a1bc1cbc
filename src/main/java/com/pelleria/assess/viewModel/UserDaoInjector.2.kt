package com.pelleria.assess.viewModel

import com.pelleria.assess.service.UserDao
import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

/**
 * Resolves UserDao lazily, from the component's own scope when it has one, otherwise from the Koin
 * root scope.
 */
class UserDaoInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Function0<UserDao> {
    override fun invoke(): UserDao =
        (if (component is KoinScopeComponent) component.scope else component.getKoin().scopeRegistry.rootScope)
            .get(UserDao::class, qualifier, parameters)
}
