/*
 * Sets up the app's Koin dependency graph, giving the shared Room database and its two DAOs as
 * singletons and every screen's view model as a factory. The singletons are built lazily, on the
 * first request for them. Each DAO resolves the same database instance through get(). View models
 * are built fresh on each request. Two of them need a runtime argument passed by the caller.
 */
package com.pelleria.assess

import androidx.room.Room
import com.pelleria.assess.entity.LoginReq
import com.pelleria.assess.service.AppDatabase
import com.pelleria.assess.service.MIGRATION_3_4
import com.pelleria.assess.service.AssessDao
import com.pelleria.assess.service.UserDao
import com.pelleria.assess.viewModel.AssessAbilityViewModel
import com.pelleria.assess.viewModel.AssessInfoViewModel
import com.pelleria.assess.viewModel.AssessListViewModel
import com.pelleria.assess.viewModel.AssessReportViewModel
import com.pelleria.assess.viewModel.CameraViewModel
import com.pelleria.assess.viewModel.DiseasesAndDrugsViewModel
import com.pelleria.assess.viewModel.ElderProfileEditViewModel
import com.pelleria.assess.viewModel.GBAssessViewModel
import com.pelleria.assess.viewModel.HealthInfoViewModel
import com.pelleria.assess.viewModel.HealthProblemViewModel
import com.pelleria.assess.viewModel.HelpViewModel
import com.pelleria.assess.viewModel.HomeViewModel
import com.pelleria.assess.viewModel.LoginViewModel
import com.pelleria.assess.viewModel.MessageViewModel
import com.pelleria.assess.viewModel.ObjectInfoVIewModel
import com.pelleria.assess.viewModel.ProviderAndContactViewModel
import com.pelleria.assess.viewModel.RankingViewModel
import com.pelleria.assess.viewModel.RegisterViewModel
import com.pelleria.assess.viewModel.SignatureViewModel
import com.pelleria.assess.viewModel.StartAssessViewModel
import com.pelleria.assess.viewModel.TodoEvaluatedListViewModel
import org.koin.android.ext.koin.androidContext
import org.koin.dsl.module
import com.pelleria.assess.viewModel.AssessTaskDetailViewModel

var appModule = module {

    single {
        // If no registered migration covers an upgrade (only 3 to 4 is given), Room drops and
        // recreates the tables instead of failing, so stored data is lost.
        Room.databaseBuilder(androidContext(), AppDatabase::class.java, "assess-db")
            .addMigrations(MIGRATION_3_4)
            .fallbackToDestructiveMigration()
            .build()
    }

    // Both DAO definitions ask the container for the AppDatabase singleton, so they share one
    // database instance.
    single<AssessDao> {
        get<AppDatabase>().assessDao()
    }

    single<UserDao> {
        get<AppDatabase>().userDao()
    }

    // Login
    factory {
        LoginViewModel()
    }

    // Camera view model takes the login request as a parameter
    factory { (loginReq: LoginReq) -> CameraViewModel(loginReq) }

    // Register
    factory {
        RegisterViewModel()
    }
    // factory, unlike single, builds a new instance on every injection, so no view model state
    // survives between screens through the container.
    factory{
        HomeViewModel()
    }
    factory{
        RankingViewModel()
    }
    factory{
        StartAssessViewModel()
    }
    factory{
        GBAssessViewModel()
    }
    factory{
        ObjectInfoVIewModel()
    }
    factory{
        AssessInfoViewModel()
    }
    factory{
        ProviderAndContactViewModel()
    }
    factory{
        DiseasesAndDrugsViewModel()
    }
    factory{
        HealthProblemViewModel()
    }
    // The caller must pass the query string as an injection parameter; Koin cannot build this view
    // model without it.
    factory{
        (query: String) ->AssessAbilityViewModel(query)
    }
    factory{
        AssessReportViewModel()
    }
    factory{
        SignatureViewModel()
    }
    factory{
        AssessListViewModel()
    }
    factory{
        HelpViewModel()
    }
    factory{
        MessageViewModel()
    }
    factory{
        TodoEvaluatedListViewModel()
    }

    // Like the other no-argument view models, these take no dependencies from the container.
    factory{
        ElderProfileEditViewModel()
    }
    factory{
        HealthInfoViewModel()
    }
    factory{
        AssessTaskDetailViewModel()
    }


}
