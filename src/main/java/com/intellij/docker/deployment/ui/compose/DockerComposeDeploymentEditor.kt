/*
 * Builds the settings editor for a Docker Compose deployment run configuration as a set of
 * fragments, each mapping one part of DockerDeploymentConfiguration to a Swing component through
 * reset (settings to UI), apply (UI to settings) and validation callbacks. Editing the Compose
 * files field pushes the file list into myComposeFilesFlow. The mapLatest pipeline turns that list
 * into a ServicesLoadState by asking DockerComposeFileConfigurationProvider for service names. A
 * collector started in init moves each state onto the EDT and refreshes the services field and the
 * exit-code combo box. The services getter and several validations read the latest state, and all
 * coroutine work dies with the editor's child scope on disposal.
 */
package com.intellij.docker.deployment.ui.compose

import com.intellij.docker.DockerCloudConfiguration
import com.intellij.docker.DockerComposeRemoveImagesOnDown
import com.intellij.docker.DockerDeploymentConfiguration
import com.intellij.docker.DockerMainCoroutineScopeHolder
import com.intellij.docker.agent.settings.DockerEnvVarImpl
import com.intellij.docker.agent.util.nullize
import com.intellij.docker.compose.cli.DockerComposeCliUtil
import com.intellij.docker.compose.configuration.beans.parse.DockerComposeFileConfigurationProvider
import com.intellij.docker.deploymentSource.DockerComposeDeploymentSourceType
import com.intellij.docker.deploymentSource.checkComposeFile
import com.intellij.docker.deploymentSource.checkEnvFiles
import com.intellij.docker.deploymentSource.checkProjectName
import com.intellij.docker.deploymentSource.checkTimeout
import com.intellij.docker.deploymentSource.toValidationInfo
import com.intellij.docker.i18n.DockerBundle
import com.intellij.docker.resolvePath
import com.intellij.docker.setManySourceFiles
import com.intellij.docker.ui.components.CommaSeparatedField
import com.intellij.docker.ui.utils.LabeledComponentWithSuffix
import com.intellij.docker.ui.utils.ifVisibleOrNull
import com.intellij.docker.ui.utils.labelToWest
import com.intellij.docker.ui.utils.textFieldWithMultiFileBrowseButton
import com.intellij.docker.ui.utils.withDynamicAnchorRecompute
import com.intellij.docker.ui.utils.wrapToLabeledComponent
import com.intellij.docker.ui.utils.wrapToLabeledComponentWithSuffix
import com.intellij.execution.configuration.EnvironmentVariablesComponent
import com.intellij.execution.ui.FragmentedSettingsEditor
import com.intellij.execution.ui.SettingsEditorFragment
import com.intellij.execution.ui.utils.fragments
import com.intellij.openapi.application.EDT
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory
import com.intellij.openapi.progress.ProcessCanceledException
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.LabeledComponent
import com.intellij.openapi.ui.TextFieldWithBrowseButton
import com.intellij.openapi.ui.ValidationInfo
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsSafe
import com.intellij.remoteServer.configuration.RemoteServer
import com.intellij.ui.CollectionComboBoxModel
import com.intellij.ui.awt.RelativePoint
import com.intellij.ui.components.JBTextField
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.Point
import java.nio.file.Path
import java.nio.file.Paths
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls

internal class DockerComposeDeploymentEditor(
  private val project: Project,
  private val server: RemoteServer<DockerCloudConfiguration>,
) : FragmentedSettingsEditor<DockerDeploymentConfiguration>(null) {

  /**
   * Shared source type whose isForceBuild and applyForceBuild back the force-build variant, so
   * that flag is read and written through it rather than a plain property.
   */
  private val myDeploymentSourceType = DockerComposeDeploymentSourceType.getInstance()

  /**
   * Compose files input; its change listener in init is what starts each reload of the service
   * list, and the compose.file fragment copies paths in and out of its configurationFiles.
   */
  private val myComposeFileField: LabeledComponent<ComposeFilesTextFieldEx> = ComposeFilesTextFieldEx(project).wrapToLabeledComponent(
    DockerBundle.message("DockerComposeDeploymentEditor.compose.files.text"))
  /**
   * The mapper lambda returns each comma-separated item unchanged, so profiles stay plain strings;
   * blank entries are dropped only when the profiles fragment applies.
   */
  private val myProfilesField: LabeledComponent<CommaSeparatedField<String>> = CommaSeparatedField<String>(
    DockerBundle.message("DockerComposeDeploymentEditor.profiles.emptyText")) { it }.wrapToLabeledComponent(
    DockerBundle.message("DockerComposeDeploymentEditor.profiles.label")).labelToWest()
  /**
   * Multi-file chooser for env files; several paths share one text, joined with
   * ENV_FILES_SEPARATOR on reset and split on ENV_FILES_SPLITTER on apply.
   */
  private val myEnvFilesField: LabeledComponent<TextFieldWithBrowseButton> = textFieldWithMultiFileBrowseButton(null,
                                                                                                                FileChooserDescriptorFactory
                                                                                                                  .multiFiles()
                                                                                                                  .withTitle(
                                                                                                                    DockerBundle.message(
                                                                                                                      "DockerComposeDeploymentEditor.env.file.browse.title"))).wrapToLabeledComponent(
    DockerBundle.message("DockerComposeDeploymentEditor.env.file.label"))

  /**
   * Services selector whose browse action opens the popup built by showServicesPopup; it also
   * shows the loading, loaded or failed state driven by handleSourceFilesChanged and
   * onServicesLoadStateUpdated.
   */
  private val myServicesField: LabeledComponent<DockerComposeServicesField> = DockerComposeServicesField().wrapToLabeledComponent(
    DockerBundle.message("DockerComposeDeploymentEditor.services.text"))

  /**
   * Backing model for the exit-code combo box; onServicesLoadStateUpdated replaces its items with
   * each loaded service set, and the up.exit.code.from fragment reads and sets its selection
   * directly.
   */
  private val myExitCodeComboBoxModel = CollectionComboBoxModel<String>()
  private val myExitCodeFromComboBox: LabeledComponentWithSuffix<ComboBox<String>> = ComboBox(myExitCodeComboBoxModel).apply {
    // Fixed width so the combo box keeps a usable size while its item list is still empty.
    this.setMinimumAndPreferredWidth(250)
  }.wrapToLabeledComponentWithSuffix(
    DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.label"),
    DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.suffix")
  )

  /**
   * Timeout text field sized for 10 columns; its text is validated by checkTimeout in the
   * up.timeout fragment.
   */
  private val myTimeoutField: LabeledComponentWithSuffix<JBTextField> = JBTextField(10).apply {
    this.toolTipText = DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.hint")
  }.wrapToLabeledComponentWithSuffix(
    DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.label"),
    DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.suffix")
  )

  /**
   * Child scope carrying the current modality, so EDT work launched from it can run while this
   * editor's dialog is open; registering a cancel with the editor's disposer ends loads and the UI
   * collector when the editor is disposed.
   */
  private val myCoroutineScope: CoroutineScope = DockerMainCoroutineScopeHolder.getInstance()
    .createChildScope(ModalityState.current().asContextElement(), true)
    .also { Disposer.register(this) { it.cancel("DockerComposeDeploymentEditor disposal") } }
  /**
   * Holds the current Compose file list; null means no list has been read from the field yet,
   * which the pipeline maps to InitialState.
   */
  private val myComposeFilesFlow = MutableStateFlow<List<String>?>(null)
  /**
   * mapLatest cancels a load still running for an older file list as soon as a newer list arrives,
   * so only the newest list decides the state. SharingStarted.Lazily starts this upstream on the
   * first subscriber, the collector launched in init, and the value stays InitialState until then.
   */
  private val myServicesLoadStateFlow: StateFlow<ServicesLoadState> = myComposeFilesFlow
    .mapLatest { configurationFiles ->
      when {
        configurationFiles == null -> InitialState
        else -> {
          // Logged only at debug level, with the full list of file paths being read.
          LOG.debug { "Loading list of services from Compose configurations files: $configurationFiles" }
          // An empty list short-circuits to an empty loaded set without calling the provider.
          if (configurationFiles.isEmpty()) {
            ServicesLoaded(emptySet())
          }
          else {
            // runCatching turns a parse or provider error into ServicesLoadingFailed with its
            // localized message, but cancellations are thrown again first so that mapLatest can
            // stop an outdated load instead of publishing it as a failure.
            runCatching {
              DockerComposeFileConfigurationProvider.getInstance().retrieveServiceNames(server.configuration, configurationFiles)
            }.rethrowCancellationExceptions()
              .fold(
                onSuccess = ::ServicesLoaded,
                onFailure = { error -> ServicesLoadingFailed(error.localizedMessage) }
              )
          }
        }
      }
    }
    .catch { error -> LOG.warn(error) }
    .stateIn(myCoroutineScope, SharingStarted.Lazily, InitialState)

  /**
   * Wires the file field to the loader, the loader to the UI, and the services field to its popup,
   * all while the editor is constructed.
   */
  init {
    // Every change to the Compose files field goes through handleSourceFilesChanged, which is the
    // only place that emits into myComposeFilesFlow.
    myComposeFileField.component.addChangeListener { handleSourceFilesChanged() }

    // keeps the services field and the exit code combo box in sync with the loaded services
    myCoroutineScope.launch(start = CoroutineStart.UNDISPATCHED) {
      // UNDISPATCHED runs this launch up to its first suspension inside init, so the subscription
      // that starts the Lazily shared pipeline exists before the constructor returns. Each state
      // is applied on the EDT, and mapLatest drops a UI update still waiting for the EDT once a
      // newer state arrives; an error from the UI update is logged and ends this collection.
      myServicesLoadStateFlow
        .mapLatest { state -> withContext(Dispatchers.EDT) { onServicesLoadStateUpdated(state) } }
        .catch { error -> LOG.warn(error) }
        .collect()
    }

    // The browse button opens the checklist popup; picking an item toggles it in the field, and
    // the check marks reflect what the field text currently parses to.
    myServicesField.component.addActionListener {
      showServicesPopup(
        field = myServicesField.component,
        onChosen = myServicesField.component::toggleService,
        isChecked = { service -> service in myServicesField.component.parsedServices() }
      )
    }

    // Called once the component fields exist so their label anchors can be recomputed as fragments
    // are shown or hidden.
    withDynamicAnchorRecompute()
  }

  /**
   * Builds the shared conflict error text from the element and the conflicting option labels; when
   * nullize() yields null for the list, there is no error and the caller's validation passes.
   */
  @Nls
  private fun incompatibleElementsErrorFor(element: String, incompatible: List<String>?): ValidationInfo? =
    incompatible.nullize()?.let {
      ValidationInfo(
        DockerBundle.message("DockerComposeDeploymentEditor.incompatible.error.mask", element, myJoinToString(it)))
    }

  /**
   * Shows the service checklist under the given field. It reads the loaded set at call time, so
   * before a successful load, after a failure, or for files with no services, nothing opens. For a
   * DockerComposeServicesField the popup's x offset is the field width minus the preferred space
   * of its extension icons, e.g. 300 px wide with two icons of 20 px each gives x = 260, and y is
   * the field height so it opens just below.
   */
  private fun showServicesPopup(field: TextFieldWithBrowseButton,
                                onChosen: (item: String) -> Unit,
                                isChecked: (item: String) -> Boolean) {
    // Snapshot of the current loaded set; it is not refreshed while the popup is open.
    val services = this.services
    if (services.isEmpty())
      return
    val popup = DockerServicesPopup(project, services, onChosen, isChecked)
    // the popup is anchored at the end of the text, before the field's extension icons
    val width = when (field) {
      is DockerComposeServicesField -> field.size.width - field.expandableTextField.extensions.filterNotNull()
        .sumOf { it.getPreferredSpace() }
      else ->
        field.size.width
    }
    popup.show(RelativePoint(field, Point(width, field.size.height)))
  }

  /**
   * Resolves the primary source file followed by the secondary ones against the project; entries
   * for which resolvePath returns null are dropped, so the result can be shorter than the stored
   * list or empty.
   */
  private fun computeComposeFiles(settings: DockerDeploymentConfiguration): List<Path> {
    return (listOf(settings.sourceFilePath) + settings.secondarySourceFiles).mapNotNull { resolvePath(project, it) }
  }

  /**
   * Latest loaded service names, read from the state flow without waiting; both the initial state
   * and a failed load give an empty set. Validations, the popup and the scale panel all call this,
   * so they see whatever the last finished load produced.
   */
  val services: Set<String>
    get() = when (val state = myServicesLoadStateFlow.value) {
      InitialState -> emptySet()
      is ServicesLoaded -> state.services
      is ServicesLoadingFailed -> emptySet()
    }

  /**
   * Marks the services field as loading before emitting, so the UI shows progress until
   * onServicesLoadStateUpdated receives the matching result.
   */
  @RequiresEdt(generateAssertion = false)
  private fun handleSourceFilesChanged() {
    val configurationFiles = myComposeFileField.component.configurationFiles
    LOG.debug { "The list of Compose configuration files changed: $configurationFiles" }
    myServicesField.component.onServicesLoading()
    // tryEmit on a MutableStateFlow always stores the value, and the pipeline's mapLatest then
    // starts a new load for it.
    myComposeFilesFlow.tryEmit(configurationFiles)
  }

  /**
   * Applies one load state to the UI on the EDT. InitialState changes nothing. A failure only
   * updates the services field and keeps the previous exit-code items.
   */
  @RequiresEdt(generateAssertion = false)
  private fun onServicesLoadStateUpdated(state: ServicesLoadState) {
    when (state) {
      InitialState -> Unit
      is ServicesLoaded -> {
        myServicesField.component.onServicesSuccessfullyLoaded()
        // Clears the old items before adding the new set so that services from a previous file
        // list do not remain selectable.
        myExitCodeComboBoxModel.removeAll()
        myExitCodeComboBoxModel.add(state.services.toList())
      }
      is ServicesLoadingFailed -> {
        myServicesField.component.onServicesLoadFailure(state.errorMessage)
      }
    }
  }

  /**
   * Declares every fragment with its reset, apply, visibility and validation rules; visible
   * predicates decide which optional fragments are shown for a given configuration, and the up
   * options live under one hidden group whose children are offered separately.
   */
  override fun createFragments(): Collection<SettingsEditorFragment<DockerDeploymentConfiguration, *>> {
    return fragments<DockerDeploymentConfiguration>(DockerBundle.message("DockerComposeDeploymentEditor.run"), "docker.compose") {
      // The Compose files fragment cannot be removed. Reset shows absolute paths of the resolved
      // primary and secondary files, and apply turns each path string back into a File and stores
      // them all through setManySourceFiles.
      fragment("compose.file", myComposeFileField) {
        removable = false
        reset = { s, c ->
          c.component.configurationFiles = computeComposeFiles(s).map { it.toAbsolutePath().toString() }
        }
        apply = { s, c ->
          setManySourceFiles(project, s, c.component.configurationFiles.map { Paths.get(it).toFile() })
        }
        validation = { s, c ->
          runCatching { checkComposeFile(project, s) }.exceptionOrNull().toValidationInfo()?.forComponent(c.component)
        }
      }

      fragment(
        "up.project.name",
        JBTextField().wrapToLabeledComponent(DockerBundle.message("DockerComposeDeploymentEditor.project.name"))
      ) {
        name = DockerBundle.message("DockerComposeDeploymentEditor.project.name.name")
        // The text field is created inline, so this fragment's callbacks are the only code that
        // touches it.
        reset = { s, c ->
          c.component.text = s.composeProjectName
        }
        apply = { s, c ->
          s.composeProjectName = c.ifVisibleOrNull { component.text } ?: ""
        }
        // Shown by default only for configurations that already have a non-blank project name; the
        // same rule applies to the other optional fragments with their own fields.
        visible = { it.composeProjectName.isNotBlank() }
        validation = { s, _ ->
          runCatching { checkProjectName(s) }.exceptionOrNull().toValidationInfo()
        }
      }

      fragment("profiles", myProfilesField) {
        name = DockerBundle.message("DockerComposeDeploymentEditor.profiles.name")
        apply = { s, c ->
          s.profiles = c.ifVisibleOrNull { component.value.filter(String::isNotBlank).toMutableList() } ?: mutableListOf()
        }
        reset = { s, c ->
          c.component.value = s.profiles
        }
        visible = { it.profiles.isNotEmpty() }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.profiles.actionHint")
      }

      fragment("env", EnvironmentVariablesComponent().labelToWest()) {
        name = DockerBundle.message("DockerComposeDeploymentEditor.environment.variables")
        reset = { s, c ->
          c.envs = s.envVars.associate { it.name to it.value }
        }
        apply = { s, c ->
          s.envVars = c.ifVisibleOrNull {
            // Each map entry becomes a new DockerEnvVarImpl, replacing the stored list rather than
            // merging with it.
            envs.map { (key, value) -> DockerEnvVarImpl(key, value) }.toMutableList()
          } ?: mutableListOf()
        }
        visible = { it.envVars.isNotEmpty() }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.environment.variables.actionHint")
      }

      fragment("env.file", myEnvFilesField) {
        name = DockerBundle.message("DockerComposeDeploymentEditor.env.file.name")
        apply = { s, c ->
          s.envFilePaths = c.ifVisibleOrNull { component.text }?.split(ENV_FILES_SPLITTER)?.map { it.trim() } ?: emptyList()
        }
        reset = { s, c ->
          c.component.text = s.envFilePaths.joinToString(separator = ENV_FILES_SEPARATOR)
        }
        visible = { it.envFilePaths.isNotEmpty() }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.env.file.actionHint")
        validation = { s, _ ->
          runCatching { checkEnvFiles(project, s) }.exceptionOrNull().toValidationInfo()?.forComponent(myEnvFilesField.component)
        }
      }

      tag("enable.compatibility.mode", DockerBundle.message("DockerComposeDeploymentEditor.enable.compatibility.mode")) {
        // Plain tag fragments map one boolean of the settings to a toggle through the setter and
        // getter pair, with no other state involved.
        setter = { s, v -> s.isEnableCompatibilityMode = v }
        getter = { it.isEnableCompatibilityMode }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.enable.compatibility.mode.hint")
      }

      tag("remove.orphans", DockerBundle.message("DockerComposeDeploymentEditor.down.remove.orphans")) {
        setter = { s, v -> s.removeOrphansOnComposeDown = v }
        getter = { it.removeOrphansOnComposeDown }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.down.remove.orphans.actionHint")
      }

      tag("remove.volumes", DockerBundle.message("DockerComposeDeploymentEditor.down.remove.volumes")) {
        setter = { s, v -> s.isRemoveVolumesOnComposeDown = v }
        getter = { it.isRemoveVolumesOnComposeDown }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.down.remove.volumes.actionHint")
      }

      variantableTag(
        "down.remove.images",
        DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.group")
      ) {
        // The remove-images option is shown by default only when a mode other than NONE is stored.
        visible = { it.removeImagesOnComposeDown != DockerComposeRemoveImagesOnDown.NONE }
        actionHint = DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.group.hint")

        // Each variant's setter writes its mode only when v is true, so a call with false leaves
        // the stored mode as it was; exactly one mode is kept because the field is a single enum.
        variant(
          DockerComposeRemoveImagesOnDown.NONE,
          DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.default"),
          DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.default.hint"),
          condition = { it.removeImagesOnComposeDown == DockerComposeRemoveImagesOnDown.NONE },
          setter = { s, v -> if (v) s.removeImagesOnComposeDown = DockerComposeRemoveImagesOnDown.NONE },
        )

        variant(
          DockerComposeRemoveImagesOnDown.ALL,
          DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.all"),
          DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.all.hint"),
          DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.all.desc"),
          condition = { it.removeImagesOnComposeDown == DockerComposeRemoveImagesOnDown.ALL },
          setter = { s, v -> if (v) s.removeImagesOnComposeDown = DockerComposeRemoveImagesOnDown.ALL },
        )

        variant(
          DockerComposeRemoveImagesOnDown.LOCAL,
          DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.local"),
          DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.local.hint"),
          DockerBundle.message("DockerComposeDeploymentEditor.down.remove.images.local.desc"),
          condition = { it.removeImagesOnComposeDown == DockerComposeRemoveImagesOnDown.LOCAL },
          setter = { s, v -> if (v) s.removeImagesOnComposeDown = DockerComposeRemoveImagesOnDown.LOCAL },
        )
      }

      group("up.options", DockerBundle.message("DockerComposeDeploymentEditor.group.up.name")) {
        // The group label depends on whether the server configuration uses Compose v2, chosen once
        // when fragments are created.
        if (DockerComposeCliUtil.isUseComposeV2(server.configuration)) {
          this.group = DockerBundle.message("DockerComposeDeploymentEditor.group.up.v2")
        }
        else {
          this.group = DockerBundle.message("DockerComposeDeploymentEditor.group.up")
        }

        this.childrenGroupName = DockerBundle.message("DockerComposeDeploymentEditor.group.up.childrenGroupName")
        // The group fragment itself is never shown; it only names and holds the up options listed
        // in children.
        this.visible = { false }

        this.actionHint = DockerBundle.message("DockerComposeDeploymentEditor.group.up.actionHint")

        // Child fragments are built lazily through this lambda and each one keeps its own
        // visibility rule.
        children = {
          fragment("up.services", myServicesField) {
            name = DockerBundle.message("DockerComposeDeploymentEditor.services.name")
            // Reset writes the stored service list into the field text, and apply stores what the
            // text parses to, so the text is the only source of the selection.
            reset = { s, c ->
              c.component.updateTextField(s.services)
            }
            apply = { s, c ->
              s.services = c.component.parsedServices()
            }
            removable = false
            // Only checks once a load has succeeded; while loading or after a failure no error is
            // given because the real service names are unknown. For stored services [web, db,
            // cache] and loaded {web, db}, only cache is missing and the single-service message is
            // used; two or more missing names are joined into the plural message.
            validation = { s, c ->
              val state = myServicesLoadStateFlow.value
              if (state is ServicesLoaded) {
                val notDefinedServices = s.services.filterNot(state.services::contains)
                when (notDefinedServices.size) {
                  0 -> null
                  1 -> ValidationInfo(
                    DockerBundle.message("DockerComposeServiceScaleDialog.service.does.not.exist.error",
                                         notDefinedServices.first())
                  ).forComponent(c.component)
                  else -> ValidationInfo(
                    DockerBundle.message(
                      "DockerComposeServiceScaleDialog.services.does.not.exist.error",
                      myJoinToString(notDefinedServices)
                    )
                  ).forComponent(c.component)
                }
              }
              else null
            }
          }
          fragment("up.timeout", myTimeoutField) {
            name = DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.name")
            apply = { s, c ->
              s.upTimeout = c.ifVisibleOrNull { c.component.text } ?: ""
            }
            visible = { it.upTimeout.isNotBlank() }
            editorGetter = { it.component }
            reset = { s, c ->
              c.component.text = s.upTimeout
            }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.hint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.timeout.desc")
            validation = { s, c ->
              runCatching { checkTimeout(s) }.exceptionOrNull().toValidationInfo()?.forComponent(c.component)
            }
          }
          fragment("up.exit.code.from", myExitCodeFromComboBox) {
            name = DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.from.name")
            apply = { s, c ->
              s.upExitCodeFromService = c.ifVisibleOrNull { myExitCodeComboBoxModel.selected } ?: ""
            }
            reset = { s, _ ->
              myExitCodeComboBoxModel.setSelectedItem(s.upExitCodeFromService)
            }
            editorGetter = { it.component }
            visible = { it.upExitCodeFromService.isNotBlank() }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.from.actionHint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.from.desc")
            // The detach conflict is checked first and only when the combo box is visible.
            // Otherwise a non-blank name is checked against services, which is empty while loading
            // or after a failed load, so any name then gets the does-not-exist message.
            validation = { s, c ->
              when {
                c.component.isVisible && s.isUpDetach ->
                  incompatibleElementsErrorFor(
                    DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.from"),
                    listOf(DockerBundle.message("DockerComposeDeploymentEditor.up.detach.desc"))
                  )?.forComponent(c.component)
                s.upExitCodeFromService.isNotBlank() && this@DockerComposeDeploymentEditor.services.contains(
                  s.upExitCodeFromService).not() ->
                  ValidationInfo(
                    DockerBundle.message("DockerComposeServiceScaleDialog.service.does.not.exist.error", s.upExitCodeFromService)
                  ).forComponent(c.component)
                else -> null
              }
            }
          }
          fragment(
            "up.scale",
            DockerComposeServiceScalePairPanel(this@DockerComposeDeploymentEditor::services)
          ) {
            name = DockerBundle.message("DockerComposeDeploymentEditor.up.scale.name")
            apply = { s, c ->
              s.upScaledServices = c.ifVisibleOrNull { data.toMap() } ?: emptyMap()
            }
            reset = { s, c ->
              c.data.clear()
              c.data.addAll(s.upScaledServices.toList())
            }
            visible = { it.upScaledServices.isNotEmpty() }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.scale.hint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.scale.desc")
          }
          tag("up.always.recreate", DockerBundle.message("DockerComposeDeploymentEditor.up.always.recreate.name")) {
            setter = { s, v -> s.isUpAlwaysRecreate = v }
            getter = { it.isUpAlwaysRecreate }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.always.recreate.actionHint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.always.recreate.desc")
            // Always-recreate conflicts with no-recreate; the same pair is reported from the
            // no-recreate variant too, so the error appears on whichever side is shown.
            validation = { s, _ ->
              when {
                s.isUpNoRecreate ->
                  incompatibleElementsErrorFor(
                    DockerBundle.message("DockerComposeDeploymentEditor.up.always.recreate.desc"),
                    listOf(DockerBundle.message("DockerComposeDeploymentEditor.up.no.recreate.desc")))
                else -> null
              }
            }
          }
          tag("up.renew.anon.volumes", DockerBundle.message("DockerComposeDeploymentEditor.up.renew.anon.volumes.name")) {
            setter = { s, v -> s.isUpRenewAnonVolumes = v }
            getter = { it.isUpRenewAnonVolumes }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.renew.anon.volumes.actionHint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.renew.anon.volumes.desc")
            // Renewing anonymous volumes conflicts with no-recreate, mirrored by the no-recreate
            // variant's validation.
            validation = { s, _ ->
              when {
                s.isUpNoRecreate ->
                  incompatibleElementsErrorFor(
                    DockerBundle.message("DockerComposeDeploymentEditor.up.renew.anon.volumes.desc"),
                    listOf(DockerBundle.message("DockerComposeDeploymentEditor.up.no.recreate.desc")))
                else -> null
              }
            }
          }
          tag("up.remove.orphans", DockerBundle.message("DockerComposeDeploymentEditor.up.remove.orphans.name")) {
            setter = { s, v -> s.isUpRemoveOrphans = v }
            getter = { it.isUpRemoveOrphans }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.remove.orphans.actionHint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.remove.orphans.desc")
          }
          tag("up.noLogPrefix", DockerBundle.message("DockerComposeDeploymentEditor.up.noLogPrefix.name")) {
            setter = { s, v -> s.isNoLogPrefix = v }
            getter = { it.isNoLogPrefix }
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.noLogPrefix.actionHint")
            actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.noLogPrefix.desc")
          }
          variantableTag(
            "up.group.start",
            DockerBundle.message("DockerComposeDeploymentEditor.up.group.start")
          ) {
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.group.start.hint")
            // The start group is shown by default only when one of its two flags is set; the
            // default variant is the one whose condition holds when both are false.
            visible = { it.isUpNoStart || it.isUpNoDeps }
            variant("default", DockerBundle.message("DockerComposeDeploymentEditor.up.group.start.default"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.start.default.hint"),
                    condition = { it.isUpNoStart.not() && it.isUpNoDeps.not() })
            // No-start conflicts with detach and with attaching dependencies; each flag that is
            // set adds its label to the list, and with neither set the list is empty and no error
            // is produced.
            variant("isUpNoStart", DockerBundle.message("DockerComposeDeploymentEditor.up.no.start.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.no.start.actionHint"),
                    actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.no.start.desc"),
                    condition = { it.isUpNoStart }, setter = { s, v -> s.isUpNoStart = v },
                    validation =
                      { s ->
                        incompatibleElementsErrorFor(
                          DockerBundle.message("DockerComposeDeploymentEditor.up.no.start.desc"),
                          buildList {
                            if (s.isUpDetach) add(DockerBundle.message("DockerComposeDeploymentEditor.up.detach.desc"))
                            if (s.isUpAttachDependencies) add(DockerBundle.message("DockerComposeDeploymentEditor.up.attach.deps.desc"))
                          }
                        )
                      })
            variant("isUpNoDeps", DockerBundle.message("DockerComposeDeploymentEditor.no.deps.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.no.deps.actionHint"),
                    actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.no.deps.desc"),
                    condition = { it.isUpNoDeps },
                    setter = { s, v -> s.isUpNoDeps = v })
          }
          variantableTag(
            "up.group.attach",
            DockerBundle.message("DockerComposeDeploymentEditor.up.group.attach.to")
          ) {
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.group.attach.to.hint")
            visible = { it.isUpDetach || it.isUpAttachDependencies }
            variant("default", DockerBundle.message("DockerComposeDeploymentEditor.up.group.attach.to.default"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.attach.to.default.hint"),
                    condition = { it.isUpDetach.not() && it.isUpAttachDependencies.not() })
            // Detach conflicts with exit-code-from, no-start and abort-on-exit. Exit-code-from is
            // judged by whether its combo box is visible, not by the stored service name, so a
            // hidden combo never adds that label.
            variant("isUpDetach", DockerBundle.message("DockerComposeDeploymentEditor.up.detach.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.detach.actionHint"),
                    actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.detach.desc"),
                    condition = { it.isUpDetach }, setter = { s, v -> s.isUpDetach = v },
                    validation =
                      { s ->
                        incompatibleElementsErrorFor(
                          DockerBundle.message("DockerComposeDeploymentEditor.up.detach.desc"),
                          buildList {
                            if (myExitCodeFromComboBox.isVisible) add(DockerBundle.message("DockerComposeDeploymentEditor.up.exit.code.from"))
                            if (s.isUpNoStart) add(DockerBundle.message("DockerComposeDeploymentEditor.up.no.start.desc"))
                            if (s.isUpAbortOnContainerExit) add(DockerBundle.message("DockerComposeDeploymentEditor.up.abort.on.exit.desc"))
                          }
                        )
                      })
            // Attaching dependencies conflicts only with no-start, which reports the reverse
            // conflict from its own variant.
            variant("isUpAttachDependencies", DockerBundle.message("DockerComposeDeploymentEditor.up.attach.deps.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.attach.deps.actionHint"),
                    actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.attach.deps.desc"),
                    condition = { it.isUpAttachDependencies }, setter = { s, v -> s.isUpAttachDependencies = v },
                    validation =
                      { s ->
                        when {
                          s.isUpNoStart -> incompatibleElementsErrorFor(
                            DockerBundle.message("DockerComposeDeploymentEditor.up.attach.deps.desc"),
                            listOf(DockerBundle.message("DockerComposeDeploymentEditor.up.no.start.desc"))
                          )
                          else -> null
                        }
                      })
          }
          variantableTag(
            "up.group.recreate",
            DockerBundle.message("DockerComposeDeploymentEditor.up.group.recreate")
          ) {
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.group.recreate.hint")
            visible = { it.isUpForceRecreate || it.isUpNoRecreate }
            variant("default", DockerBundle.message("DockerComposeDeploymentEditor.up.group.recreate.default"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.recreate.default.hint"),
                    condition = { it.isUpForceRecreate.not() && it.isUpNoRecreate.not() })
            variant("isUpForceRecreate", DockerBundle.message("DockerComposeDeploymentEditor.up.force.recreate.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.force.recreate.actionHint"),
                    actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.force.recreate.desc"),
                    condition = { it.isUpForceRecreate }, setter = { s, v -> s.isUpForceRecreate = v })
            // No-recreate lists every set option it conflicts with, e.g. with both always-recreate
            // and renew-anon-volumes set, both labels are joined into one message.
            variant("isUpNoRecreate", DockerBundle.message("DockerComposeDeploymentEditor.up.no.recreate.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.no.recreate.actionHint"),
                    actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.no.recreate.desc"),
                    condition = { it.isUpNoRecreate },
                    setter = { s, v -> s.isUpNoRecreate = v },
                    validation =
                      { s ->
                        incompatibleElementsErrorFor(
                          DockerBundle.message("DockerComposeDeploymentEditor.up.no.recreate.desc"),
                          buildList {
                            if (s.isUpAlwaysRecreate) add(DockerBundle.message("DockerComposeDeploymentEditor.up.always.recreate.desc"))
                            if (s.isUpRenewAnonVolumes) add(DockerBundle.message("DockerComposeDeploymentEditor.up.renew.anon.volumes.desc"))
                          }
                        )
                      })
          }
          variantableTag(
            "up.group.build",
            DockerBundle.message("DockerComposeDeploymentEditor.up.group.build")
          ) {
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.group.build.hint")
            // Force build is read through the deployment source type, so both the visibility rule
            // and the variants depend on isForceBuild rather than a plain flag.
            visible = { it.isUpNoBuild || myDeploymentSourceType.isForceBuild(it) }
            variant("default", DockerBundle.message("DockerComposeDeploymentEditor.up.group.build.default"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.build.default.hint"),
                    condition = { it.isUpNoBuild.not() && myDeploymentSourceType.isForceBuild(it).not() })
            variant("isUpNoBuild", DockerBundle.message("DockerComposeDeploymentEditor.up.no.build.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.no.build.actionHint"),
                    actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.no.build.desc"),
                    condition = { it.isUpNoBuild }, setter = { s, v -> s.isUpNoBuild = v })
            variant("isForceBuild", DockerBundle.message("DockerComposeDeploymentEditor.up.build.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.build.actionHint"),
                    actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.build.desc"),
                    condition = { myDeploymentSourceType.isForceBuild(it) },
                    setter = { s, v -> myDeploymentSourceType.applyForceBuild(s, v) })
          }
          variantableTag(
            "up.group.stop.containers",
            DockerBundle.message("DockerComposeDeploymentEditor.up.group.stop.containers")
          ) {
            actionHint = DockerBundle.message("DockerComposeDeploymentEditor.up.group.stop.containers.hint")
            // Abort-on-container-exit is a single flag, so the group shows only when it is set.
            visible = { it.isUpAbortOnContainerExit }
            variant("default", DockerBundle.message("DockerComposeDeploymentEditor.up.group.stop.containers.default"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.group.stop.containers.default.hint"),
                    condition = { it.isUpAbortOnContainerExit.not() },
                    setter = { s, v -> s.isUpAbortOnContainerExit = v })
            variant("isUpAbortOnContainerExit", DockerBundle.message("DockerComposeDeploymentEditor.up.abort.on.exit.name"),
                    DockerBundle.message("DockerComposeDeploymentEditor.up.abort.on.exit.actionHint"),
                    actionDescription = DockerBundle.message("DockerComposeDeploymentEditor.up.abort.on.exit.desc"),
                    condition = { it.isUpAbortOnContainerExit }, setter = { s, v -> s.isUpAbortOnContainerExit = v },
                    validation =
                      { s ->
                        when {
                          // Aborting on container exit conflicts with detach, mirrored by the
                          // detach variant's validation.
                          s.isUpDetach -> incompatibleElementsErrorFor(
                            DockerBundle.message("DockerComposeDeploymentEditor.up.abort.on.exit.desc"),
                            listOf(DockerBundle.message("DockerComposeDeploymentEditor.up.detach.desc"))
                          )
                          else -> null
                        }
                      })
          }
        }
      }.withDynamicAnchorRecompute()
    }.build()
  }

  /**
   * Holds the logger, the env-file text format and the Result helper used by the services loader.
   */
  companion object {
    internal val LOG = Logger.getInstance(DockerComposeDeploymentEditor::class.java)
    /**
     * Join text for env file paths on reset; it must stay consistent with ENV_FILES_SPLITTER,
     * since apply splits on ';' and trims the following space.
     */
    private const val ENV_FILES_SEPARATOR = "; "
    private const val ENV_FILES_SPLITTER = ';'

    /**
     * Throws again the failures that mean cancellation, ProcessCanceledException or
     * CancellationException, so coroutine and progress cancellation are not swallowed by
     * runCatching; other failures pass through unchanged in the returned Result.
     */
    private fun <T> Result<T>.rethrowCancellationExceptions(): Result<T> {
      onFailure { error ->
        when (error) {
          is ProcessCanceledException,
          is CancellationException,
            -> throw error
        }
      }
      return this
    }
  }

  /**
   * States of the service-name load. Sealed, so every when over it must handle InitialState,
   * ServicesLoaded and ServicesLoadingFailed.
   */
  private sealed interface ServicesLoadState

  /**
   * Before any file list has been read; it counts as no known services and is ignored by
   * onServicesLoadStateUpdated.
   */
  private data object InitialState : ServicesLoadState {
    override fun toString(): String {
      return "InitialState"
    }
  }

  /**
   * Result of a successful load; an empty set is also used when the file list is empty.
   */
  private data class ServicesLoaded(val services: Set<String>) : ServicesLoadState

  /**
   * A load that threw anything other than a cancellation, carrying the message shown on the
   * services field.
   */
  private data class ServicesLoadingFailed(val errorMessage: @NlsSafe String) : ServicesLoadState
}
