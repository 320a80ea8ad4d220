/*
 * Implements PlayerModel, which declares no members, so it adds nothing.
 */
package model

import contract.PlayerModel

class PlayerModelImpl : PlayerModel
