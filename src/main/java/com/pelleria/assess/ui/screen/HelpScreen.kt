/*
 * Builds a help screen of three tappable cards (service phone, account deletion, messages) inside
 * a Scaffold with a top bar and snackbar host. Content starts two collectors on the view model's
 * event flows. Navigation events change the Voyager back stack. Message events go to the view
 * model's orchestrator, whose state the snackbar host and MessageDialog then read. The
 * account-deletion dialog is driven separately by uiState.showDeletionDialog.
 */
package com.pelleria.assess.ui.screen

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.Navigator
import cafe.adriel.voyager.navigator.currentOrThrow
import com.pelleria.assess.R
import com.pelleria.assess.ui.components.TopBar
import com.pelleria.assess.ui.theme.background
import com.pelleria.assess.viewModel.HelpNavigationEvent
import com.pelleria.assess.viewModel.HelpViewModel
import com.pelleria.assess.viewModel.ShowMessageEvent
import org.koin.androidx.compose.koinViewModel

class HelpScreen : Screen {
    @Composable
    override fun Content() {
        // currentOrThrow throws when no Voyager Navigator encloses this composition, so this
        // screen must be shown from inside one.
        val navigator = LocalNavigator.currentOrThrow
        // Koin resolves the view model for the current ViewModelStoreOwner, so the same instance
        // and its state survive recomposition.
        val viewModel: HelpViewModel = koinViewModel()

        // Keyed on the flow object, so collection restarts only if the view model exposes a
        // different flow, and it is cancelled when Content leaves composition. replaceAll clears
        // the back stack so back cannot return here after going to login, while push keeps this
        // screen beneath the message screen.
        LaunchedEffect(viewModel.navigationEvent) {
            viewModel.navigationEvent.collect { event ->
                when (event) {
                    is HelpNavigationEvent.NavigateToLogin -> navigator.replaceAll(LoginScreen())
                    is HelpNavigationEvent.NavigateToMessage -> navigator.push(MessageScreen(showBackButton = true))
                }
            }
        }

        // Events are not drawn here. They are handed to the orchestrator, whose snackbarHostState
        // and dialog fields are read below, so nothing appears unless this collector is running.
        LaunchedEffect(viewModel.showMessage) {
            viewModel.showMessage.collect { event ->
                when (event) {
                    is ShowMessageEvent.Snack -> {
                        // Show a banner/snackbar for HelpScreen
                        viewModel.orchestrator.showMessage(event.message, event.type)
                    }
                    is ShowMessageEvent.Dialog -> {
                        viewModel.orchestrator.showDialog(event.title, event.message, event.buttonText)
                    }
                    is ShowMessageEvent.Both -> {
                        // Both carries two separate texts: message and type feed the snackbar,
                        // while title, dialogMessage and buttonText feed the dialog.
                        viewModel.orchestrator.showMessageAndDialog(event.message, event.type, event.title, event.dialogMessage, event.buttonText)
                    }
                }
            }
        }

        HelpScreenContent(viewModel, navigator)
    }

    @Composable
    private fun HelpScreenContent(
        viewModel: HelpViewModel,
        navigator: Navigator
    ) {
        // The Scaffold's paddingValues hold the top bar's space and are passed to the body so the
        // cards start below it.
        Scaffold(
            topBar = { HelpTopAppBar(navigator) },
            snackbarHost = { SnackbarHost(viewModel.orchestrator.snackbarHostState) },
            containerColor = background
        ) { paddingValues ->
            HelpScreenBody(paddingValues, viewModel)
        }

        // Dialogs
        HelpScreenDialogs(viewModel)
    }

    @Composable
    private fun HelpTopAppBar(navigator: Navigator) {
        TopBar("帮助中心", navigator)
    }

    @Composable
    private fun HelpScreenBody(
        paddingValues: PaddingValues,
        viewModel: HelpViewModel
    ) {
        // Padding is applied twice: the Scaffold insets first, then an 18.dp margin inside them.
        Column(
            modifier = Modifier
                .padding(paddingValues)
                .padding(18.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            ServicePhoneRow(viewModel.phoneNumber)
            Spacer(modifier = Modifier.height(16.dp))
            AccountDeletionRow(viewModel)
            Spacer(modifier = Modifier.height(16.dp))
            MessageRow(viewModel)
        }
    }

    @Composable
    private fun MessageRow(viewModel: HelpViewModel) {
        // A tap only calls openMessages. The screen changes only if the view model then emits
        // NavigateToMessage to the collector in Content.
        Card(
            onClick = { viewModel.openMessages() },
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Text(
                text = "我的消息",
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
            )
        }
    }

    @Composable
    private fun ServicePhoneRow(phoneNumber: String) {
        val uriHandler = LocalUriHandler.current
        // The number is placed into a tel: URI as is. For example, "4001234567" becomes
        // "tel:4001234567", which the platform URI handler opens, usually in a dialer.
        Card(
            onClick = { uriHandler.openUri("tel:$phoneNumber") },
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // weight(1f) lets the label take the remaining width, pushing the number text to
                // the row's end.
                Text(
                    text = stringResource(R.string.service_phone),
                    modifier = Modifier.weight(1f)
                )
                Text(
                    text = phoneNumber
                )
            }
        }
    }

    @Composable
    private fun AccountDeletionRow(viewModel: HelpViewModel) {
        // A tap only asks the view model to show the dialog. AccountDeletionDialog renders it once
        // uiState.showDeletionDialog is true.
        Card(
            onClick = { viewModel.showAccountDeletionDialog() },
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = stringResource(R.string.delete_account),
                    modifier = Modifier.weight(1f)
                )
            }
        }
    }

    @Composable
    private fun HelpScreenDialogs(viewModel: HelpViewModel) {
        AccountDeletionDialog(viewModel)
        MessageDialog(viewModel)
    }

    // Dialog shown by the orchestrator; it stays until its button is pressed.
    @Composable
    private fun MessageDialog(viewModel: HelpViewModel) {
        // When the orchestrator holds no dialog, the function returns early and nothing is drawn.
        val dialog = viewModel.orchestrator.dialog ?: return
        AlertDialog(
            onDismissRequest = { viewModel.orchestrator.dismissDialog() },
            confirmButton = {
                DialogButton(
                    text = dialog.buttonText,
                    onClick = { viewModel.orchestrator.dismissDialog() }
                )
            },
            title = { Text(text = dialog.title) },
            text = { Text(text = dialog.message) },
        )
    }

    @Composable
    private fun AccountDeletionDialog(viewModel: HelpViewModel) {
        // The context is read during composition because confirmDeletion needs it, and the onClick
        // lambda is not composable, so it cannot read LocalContext itself.
        val context = LocalContext.current

        if (viewModel.uiState.showDeletionDialog) {
            AlertDialog(
                onDismissRequest = { viewModel.dismissAccountDeletionDialog() },
                confirmButton = {
                    DialogButton(
                        text = stringResource(R.string.continue_delete),
                        color = Color.Red,
                        onClick = { viewModel.confirmDeletion(context) }
                    )
                },
                dismissButton = {
                    DialogButton(
                        text = stringResource(R.string.cancel),
                        onClick = { viewModel.cancelDeletion() }
                    )
                },
                title = { Text(text = stringResource(R.string.delete_account)) },
                text = { DeletionConfirmationContent() },
            )
        }
    }

    @Composable
    private fun DialogButton(
        text: String,
        color: Color = Color.Unspecified,
        onClick: () -> Unit
    ) {
        TextButton(onClick = onClick) {
            Text(text = text, color = color)
        }
    }

    @Composable
    private fun DeletionConfirmationContent() {
        // The red header comes first, then three consequence lines, then the confirmation question
        // after an 8.dp gap.
        Column(
            modifier = Modifier,
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = stringResource(R.string.delete_consequences_header),
                color = Color.Red
            )
            Text(text = stringResource(R.string.delete_consequence_data))
            Text(text = stringResource(R.string.delete_consequence_account))
            Text(text = stringResource(R.string.delete_consequence_service))
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = stringResource(R.string.delete_confirmation_question))
        }
    }
}
