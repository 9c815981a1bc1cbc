/*
 * Resolves a UserDao from Koin each time it is invoked. Being a function object, it fits anywhere
 * a () -> UserDao is expected.
 */
package com.pelleria.assess.viewModel

import com.pelleria.assess.service.UserDao

import org.koin.core.component.KoinComponent
import org.koin.core.component.KoinScopeComponent
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier

class UserDaoInjector(
    private val component: KoinComponent,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : () -> UserDao {

    override fun invoke(): UserDao {

        // Components with their own scope resolve from it, and all others fall back to Koin's root
        // scope.
        val scope = when (component) {

            is org.koin.core.component.KoinScopeComponent -> component.scope

            else -> component.getKoin().scopeRegistry.rootScope
        }

        return scope.get(UserDao::class, qualifier, parameters)
    }

}
